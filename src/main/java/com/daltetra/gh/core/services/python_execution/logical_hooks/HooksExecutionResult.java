/*
 * Carries the artifact that the Python execution service returns after running the logical hooks;
 * build fills the single public field.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

/**
 * The artifact as the logical hooks leave it.
 */
public class HooksExecutionResult {
    public EnrichedArtifact newEnrichedArtifact;

    public static HooksExecutionResult build(EnrichedArtifact newEnrichedArtifact) {
        HooksExecutionResult hooksExecutionResult = new HooksExecutionResult();
        hooksExecutionResult.newEnrichedArtifact = newEnrichedArtifact;
        return hooksExecutionResult;
    }
}
