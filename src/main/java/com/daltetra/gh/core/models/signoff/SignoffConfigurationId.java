/*
 * Identifies a sign-off configuration by blueprint version and step; equality and hash both use
 * exactly these two fields, so the id can key maps and sets.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

/**
 * The sign-off configuration of one workflow step of a blueprint version.
 */
public class SignoffConfigurationId {
    public BlueprintVersionId blueprintVersionId;
    public String stepId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfigurationId that = (SignoffConfigurationId) o;
        // Two null fields count as equal here, so two unfilled ids match each other.
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, stepId);
    }
}
