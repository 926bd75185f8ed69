/*
 * Bundles an artifact with the blueprint and version it was built under, the optional trace, role
 * assignments and permissions, plus its sign-offs and details, so one object carries all of them.
 * build fills every field from its arguments, with the nullable ones allowed to be null. Equality
 * and hashing look only at what belongs to the artifact itself.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintPermissions;
import com.daltetra.gh.core.models.blueprints.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An artifact with its sign-offs and details, and the pieces of its blueprint version.
 */
public class EnrichedArtifact {
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    @Nullable
    public BlueprintVersionTrace blueprintVersionTrace;
    @Nullable
    public BlueprintRoleAssignments blueprintRoleAssignments;
    /**
     * Belongs to the artifact, so it takes part in equals, unlike the blueprint role assignments
     * above.
     */
    @Nullable
    public JsonObject artifactRoleAssignments;
    @Nullable
    public BlueprintPermissions blueprintPermissions;
    public Artifact artifact;
    /**
     * Starts as an empty list, but build replaces it with the list given, so a null argument
     * leaves it null.
     */
    public List<Signoff> signoffs = new ArrayList<>();
    public EnrichedArtifactDetails enrichedArtifactDetails;

    public static EnrichedArtifact build(Blueprint blueprint, BlueprintVersion blueprintVersion,
                                         @Nullable BlueprintVersionTrace blueprintVersionTrace,
                                         @Nullable BlueprintRoleAssignments blueprintRoleAssignments,
                                         @Nullable JsonObject artifactRoleAssignments,
                                         @Nullable BlueprintPermissions blueprintPermissions,
                                         Artifact artifact, List<Signoff> signoffs,
                                         EnrichedArtifactDetails enrichedArtifactDetails) {
        EnrichedArtifact enrichedArtifact = new EnrichedArtifact();
        enrichedArtifact.blueprint = blueprint;
        enrichedArtifact.blueprintVersion = blueprintVersion;
        enrichedArtifact.blueprintVersionTrace = blueprintVersionTrace;
        enrichedArtifact.blueprintRoleAssignments = blueprintRoleAssignments;
        enrichedArtifact.artifactRoleAssignments = artifactRoleAssignments;
        enrichedArtifact.blueprintPermissions = blueprintPermissions;
        enrichedArtifact.artifact = artifact;
        // Stores the caller's list itself, not a copy, so later changes to that list show here.
        enrichedArtifact.signoffs = signoffs;
        enrichedArtifact.enrichedArtifactDetails = enrichedArtifactDetails;
        return enrichedArtifact;
    }

    /**
     * Compares what the artifact owns. The blueprint pieces follow from its blueprint version.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedArtifact that = (EnrichedArtifact) o;
        // The blueprint pieces are ignored, e.g. one object loaded with permissions and one
        // without still compare equal when artifact, artifact role assignments, sign-offs and
        // details match.
        return Objects.equals(artifact, that.artifact) &&
                Objects.equals(artifactRoleAssignments, that.artifactRoleAssignments) &&
                Objects.equals(signoffs, that.signoffs) &&
                Objects.equals(enrichedArtifactDetails, that.enrichedArtifactDetails);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects always hash alike.
        return Objects.hash(artifact, artifactRoleAssignments, signoffs, enrichedArtifactDetails);
    }
}
