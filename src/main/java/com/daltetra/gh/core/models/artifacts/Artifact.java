/*
 * Holds an artifact's id, blueprint version, name, status and JSON fields, with equality by value
 * over all five.
 */
package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An item governed under a blueprint version. Its fields map a field id to its JSON value.
 */
public class Artifact {
    public String id;
    public BlueprintVersionId blueprintVersionId;
    public String name;
    public String status;
    /**
     * Starts empty so callers can put fields at once; values are Gson elements, whose equals
     * compares content.
     */
    public Map<String, JsonElement> fields = new HashMap<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Artifact artifact = (Artifact) o;
        return Objects.equals(id, artifact.id) &&
                Objects.equals(blueprintVersionId, artifact.blueprintVersionId) &&
                Objects.equals(name, artifact.name) &&
                Objects.equals(status, artifact.status) &&
                Objects.equals(fields, artifact.fields);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares; changing fields after the artifact is
        // put in a hash set changes its hash.
        return Objects.hash(id, blueprintVersionId, name, status, fields);
    }
}
