/*
 * The comparisons a filter field can use; only equality exists here.
 */
package com.daltetra.gh.core.models.search;

public enum ArtifactFilterFieldConditionType {
    EQUALS
}
