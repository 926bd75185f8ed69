package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.io.IOException;

/**
 * Reads and stores artifacts with their sign-offs.
 */
public interface IArtifactsDataService {
    /**
     * An unknown id throws rather than giving null.
     */
    EnrichedArtifact getArtifact(String artifactId) throws IOException;

    /**
     * Inserts the artifact on creation, or replaces the stored one, and returns it as stored.
     */
    EnrichedArtifact storeArtifact(EnrichedArtifact enrichedArtifact, boolean isCreation) throws IOException;
}
