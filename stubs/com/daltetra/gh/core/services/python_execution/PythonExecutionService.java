/*
 * STAND-IN. Logical hooks are Python code that a Python runtime runs; that host is not part of
 * this project and is not rebuilt here. This stand-in runs no hook and hands the artifact back as
 * it was given.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;

import org.springframework.stereotype.Service;

@Service
public class PythonExecutionService implements IPythonExecutionService {
    @Override
    public HooksExecutionResult applyLogicalHooksForCreation(EnrichedArtifact enrichedArtifact) {
        return HooksExecutionResult.build(enrichedArtifact);
    }

    @Override
    public HooksExecutionResult applyLogicalHooksForUpdate(EnrichedArtifact newEnrichedArtifact, EnrichedArtifact existingEnrichedArtifact) {
        return HooksExecutionResult.build(newEnrichedArtifact);
    }
}
