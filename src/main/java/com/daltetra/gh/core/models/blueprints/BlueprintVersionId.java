/*
 * Identifies a blueprint version by the pair of blueprint id and version id, compared by value.
 */
package com.daltetra.gh.core.models.blueprints;

import java.util.Objects;

/**
 * A blueprint version, known by the id of its blueprint and its own version id.
 */
public class BlueprintVersionId {
    public String blueprintId;
    public String versionId;

    public static BlueprintVersionId build(String blueprintId, String versionId) {
        BlueprintVersionId blueprintVersionId = new BlueprintVersionId();
        blueprintVersionId.blueprintId = blueprintId;
        blueprintVersionId.versionId = versionId;
        return blueprintVersionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintVersionId that = (BlueprintVersionId) o;
        // Both parts must match, and a null part equals only a null part.
        return Objects.equals(blueprintId, that.blueprintId) && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintId, versionId);
    }

    @Override
    public String toString() {
        // Joins the two ids with a slash, e.g. build("b1", "v2") prints b1/v2; a null part prints
        // as null.
        return blueprintId + "/" + versionId;
    }
}
