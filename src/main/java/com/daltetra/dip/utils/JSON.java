/*
 * Wraps one shared Gson so that all conversion goes through the same settings, including a type
 * adapter factory for classes annotated with PolyJSON. json and parse convert both ways, deepCopy
 * round-trips an object through a JSON tree, and JsonBuilder assembles a JsonObject key by key.
 * For a PolyJSON class, writing adds a "type" property from the mapping of the value's runtime
 * class, and reading looks that property up among the mappings to choose the class to build.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;

/**
 * The one Gson of the application. Classes annotated with {@link PolyJSON} are written with a
 * "type" property, which picks the concrete class when they are read back.
 */
public class JSON {
    /**
     * A Gson instance is thread-safe, so this single static one can serve every caller.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new PolyJSONTypeAdapterFactory()).create();

    public static String json(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T parse(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T parse(String json, TypeToken<T> typeToken) {
        return GSON.fromJson(json, typeToken);
    }

    /**
     * A copy made through JSON, of the same runtime class as the object.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T object) {
        // Uses the runtime class rather than T, so a subclass comes back as that subclass; a null
        // object throws NullPointerException at getClass.
        return (T) GSON.fromJson(GSON.toJsonTree(object), object.getClass());
    }

    public static class JsonBuilder {
        private final JsonObject object = new JsonObject();

        /**
         * Strings, numbers and JSON elements are taken as they are; null becomes a JSON null.
         */
        public JsonBuilder kv(String key, Object value) {
            // Checked in this order, with anything not null, a JsonElement or a Number stored as
            // its toString, so kv("a", true) stores the string "true", not a JSON boolean.
            if (value == null) {
                object.add(key, JsonNull.INSTANCE);
            } else if (value instanceof JsonElement) {
                object.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                object.add(key, new JsonPrimitive((Number) value));
            } else {
                object.add(key, new JsonPrimitive(value.toString()));
            }
            return this;
        }

        public JsonObject get() {
            return object;
        }
    }

    private static class PolyJSONTypeAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            PolyJSON polyJSON = type.getRawType().getAnnotation(PolyJSON.class);
            if (polyJSON == null) {
                // Returning null tells Gson this factory does not handle the type, so Gson goes on
                // to its other factories.
                return null;
            }
            // Passed to getDelegateAdapter, which returns the next adapter after this factory, so
            // the delegate never comes back here and recurses.
            TypeAdapterFactory self = this;
            TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                @SuppressWarnings("unchecked")
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // The runtime class must equal a mapped class exactly; a subclass that is not
                    // itself listed throws JsonParseException.
                    Mapping mapping = Arrays.stream(polyJSON.value()).filter(m -> m.value().equals(value.getClass())).findFirst()
                            .orElseThrow(() -> new JsonParseException("No PolyJSON type for " + value.getClass()));
                    TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
                    // getAsJsonObject throws if the delegate writes anything but an object, so
                    // mapped classes must serialize as JSON objects.
                    JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                    // If a mapped class has its own field named type, addProperty replaces its
                    // value with the mapping's.
                    object.addProperty("type", mapping.type());
                    elementAdapter.write(out, object);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element == null || element.isJsonNull()) {
                        return null;
                    }
                    JsonElement typeElement = element.getAsJsonObject().get("type");
                    // A missing type leaves typeName null; since annotation values are never null,
                    // no mapping matches and reading throws.
                    String typeName = typeElement == null ? null : typeElement.getAsString();
                    Mapping mapping = Arrays.stream(polyJSON.value()).filter(m -> m.type().equals(typeName)).findFirst()
                            .orElseThrow(() -> new JsonParseException("Unknown PolyJSON type: " + typeName));
                    // The mapped class's own adapter reads the same tree, so "type" is read back
                    // as a field only if that class declares one.
                    return (T) gson.getDelegateAdapter(self, TypeToken.get(mapping.value())).fromJsonTree(element);
                }
            };
        }
    }
}
