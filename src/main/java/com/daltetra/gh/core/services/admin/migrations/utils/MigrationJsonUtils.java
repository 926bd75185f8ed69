package com.daltetra.gh.core.services.admin.migrations.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

/**
 * Reads a value down a path of keys in a JSON object. The value is empty when a key is missing,
 * when a step is not an object, or when the value is not of the asked kind.
 */
public class MigrationJsonUtils {
    /**
     * Any primitive reads as its text, so a number such as 2 gives "2".
     */
    public static Optional<String> getStringSubpath(JsonObject object, String... path) {
        return getSubpath(object, path).filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsString);
    }

    public static Optional<JsonObject> getObjectSubpath(JsonObject object, String... path) {
        return getSubpath(object, path).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }

    /**
     * The array itself, not a copy, so a change to it changes the object.
     */
    public static Optional<JsonArray> getArraySubpath(JsonObject object, String... path) {
        return getSubpath(object, path).filter(JsonElement::isJsonArray).map(JsonElement::getAsJsonArray);
    }

    private static Optional<JsonElement> getSubpath(JsonObject object, String... path) {
        // An empty path gives the object itself.
        JsonElement element = object;
        for (String key : path) {
            // A missing key, a JSON null or a primitive part way down ends the walk with empty
            // instead of throwing.
            if (element == null || !element.isJsonObject()) {
                return Optional.empty();
            }
            element = element.getAsJsonObject().get(key);
        }
        // A key present with a JSON null gives JsonNull here, not empty. The typed getters then
        // drop it, because JsonNull is neither a primitive, an object nor an array.
        return Optional.ofNullable(element);
    }
}
