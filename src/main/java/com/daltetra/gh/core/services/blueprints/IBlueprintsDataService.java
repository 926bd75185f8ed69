package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.io.IOException;
import java.util.List;

/**
 * Reads blueprint versions with their blueprint, trace, role assignments, permissions and sign-off
 * configurations.
 */
public interface IBlueprintsDataService {
    /**
     * An unknown id throws rather than giving null.
     */
    EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Versions whose blueprint is missing are left out, and the order is not defined.
     */
    List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException;
}
