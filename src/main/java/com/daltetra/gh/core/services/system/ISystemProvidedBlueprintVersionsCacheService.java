package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.io.IOException;

/**
 * Service to retrieve the default blueprint versions of system provided blueprints.
 * <p>
 * This is an in-memory state, filled from the datastore on first access. If that datastore is edited afterwards,
 * this cache is not updated.
 */
public interface ISystemProvidedBlueprintVersionsCacheService {
    /**
     * Throws a RuntimeException when the ID is not a default version of a system blueprint.
     */
    EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;
}
