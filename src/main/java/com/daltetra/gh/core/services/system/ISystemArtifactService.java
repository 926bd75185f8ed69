/*
 * Declares the write operations for backend-managed artifacts. The callback forms let a caller
 * patch a fully enriched artifact instead of supplying a whole Artifact, and each operation
 * returns the enriched artifact as stored.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.utils.FunctionUtils;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Service for creating and updating system artifacts, i.e. those that are edited programmatically
 * by the backend.
 */
public interface ISystemArtifactService {
    EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, Artifact artifact) throws IOException;

    EnrichedArtifact updateSystemArtifact(Artifact artifact) throws IOException;

    EnrichedArtifact updateSystemArtifact(String artifactId, FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> updateEnrichedArtifact)
            throws IOException;

    /**
     * In SystemArtifactService, a null or blank ID selects creation under the given blueprint
     * version; otherwise the blueprint version argument is not used.
     */
    EnrichedArtifact upsertPatchSystemArtifact(@Nullable String artifactId, BlueprintVersionId blueprintVersionId,
                                               FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> updateEnrichedArtifact)
            throws IOException;
}
