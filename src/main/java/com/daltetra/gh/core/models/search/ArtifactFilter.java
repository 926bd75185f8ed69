/*
 * Defines kinds of search conditions on artifacts as subclasses of one abstract type, each with a
 * static build that sets all its fields. Callers pick a subclass and fill it through build.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.List;

/**
 * A condition that the artifacts of a search must meet.
 */
public abstract class ArtifactFilter {

    /**
     * Artifacts of one of these blueprints.
     */
    public static class BlueprintsArtifactFilter extends ArtifactFilter {
        public List<String> blueprintIds;

        /**
         * The list is stored as given, not copied.
         */
        public static BlueprintsArtifactFilter build(List<String> blueprintIds) {
            BlueprintsArtifactFilter filter = new BlueprintsArtifactFilter();
            filter.blueprintIds = blueprintIds;
            return filter;
        }
    }

    /**
     * Artifacts of one of these blueprint versions.
     */
    public static class BlueprintVersionsArtifactFilter extends ArtifactFilter {
        public List<BlueprintVersionId> blueprintVersionIds;

        /**
         * Matches on the whole blueprint version id, so the same blueprint id with another version
         * id is a separate entry.
         */
        public static BlueprintVersionsArtifactFilter build(List<BlueprintVersionId> blueprintVersionIds) {
            BlueprintVersionsArtifactFilter filter = new BlueprintVersionsArtifactFilter();
            filter.blueprintVersionIds = blueprintVersionIds;
            return filter;
        }
    }

    /**
     * Artifacts whose field meets the condition, or does not when negated.
     */
    public static class FieldValueArtifactFilter extends ArtifactFilter {
        public ArtifactFilterFieldConditionType conditionType;
        public String condition;
        public String fieldId;
        public boolean negate;
        public boolean caseSensitive;
        public boolean canBeReference;

        /**
         * The three booleans are positional, so swapping negate, caseSensitive and canBeReference
         * still compiles but changes the filter.
         */
        public static FieldValueArtifactFilter build(ArtifactFilterFieldConditionType conditionType, String condition, String fieldId,
                                                     boolean negate, boolean caseSensitive, boolean canBeReference) {
            FieldValueArtifactFilter filter = new FieldValueArtifactFilter();
            filter.conditionType = conditionType;
            filter.condition = condition;
            filter.fieldId = fieldId;
            filter.negate = negate;
            filter.caseSensitive = caseSensitive;
            filter.canBeReference = canBeReference;
            return filter;
        }
    }
}
