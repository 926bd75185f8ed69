/*
 * Identifies a sign-off by artifact and step, usually made through the static factory; equality
 * and hash use exactly these two fields.
 */
package com.daltetra.gh.core.models.signoff;

import java.util.Objects;

/**
 * The sign-off of one workflow step of an artifact.
 */
public class SignoffId {
    public String artifactId;
    public String stepId;

    /**
     * Sets both fields as given with no check, so null ids are kept and two such ids still compare
     * equal.
     */
    public static SignoffId build(String artifactId, String stepId) {
        SignoffId signoffId = new SignoffId();
        signoffId.artifactId = artifactId;
        signoffId.stepId = stepId;
        return signoffId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffId that = (SignoffId) o;
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, stepId);
    }
}
