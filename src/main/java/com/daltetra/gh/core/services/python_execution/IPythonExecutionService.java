package com.daltetra.gh.core.services.python_execution;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;

import java.io.IOException;

/**
 * Runs the logical hooks, Python code of the blueprint versions, on an artifact being saved.
 */
public interface IPythonExecutionService {
    /**
     * The result carries the artifact as the hooks leave it.
     */
    HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact enrichedArtifact) throws IOException;

    /**
     * Receives the incoming artifact together with the stored one.
     */
    HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact) throws IOException;
}
