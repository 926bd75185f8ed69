/*
 * Holds the default blueprint versions of the system blueprints in memory. They are loaded once
 * from the blueprint data service on the first lookup, and later lookups are served from a
 * concurrent map keyed by blueprint version ID.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemProvidedBlueprintVersionsCacheService implements ISystemProvidedBlueprintVersionsCacheService {

    /**
     * Set only after the map is filled, so a thread that reads true sees every entry. If listing
     * throws, the flag stays false and the next lookup retries the load.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);
    private final ConcurrentHashMap<BlueprintVersionId, EnrichedBlueprintVersion> daltetraEnrichedVersionsBlueprintVersionMap = new ConcurrentHashMap<>();
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /**
     * Synchronized so that concurrent first calls load the default system blueprint versions only once.
     */
    private synchronized void initBlueprintVersion(IBlueprintsDataService blueprintsDataService) throws IOException {
        // Re-checked under the lock because several threads may pass the unsynchronised check in
        // the lookup before the first one finishes loading.
        if (!loaded.get()) {
            // Keeps a version only when its blueprint ID is in SYSTEM_BLUEPRINT_BY_ID and its
            // version ID is among that blueprint's defaultBlueprintVersionIds.
            blueprintsDataService.listBlueprintVersions().stream()
                    .filter(uiBlueprintVersion -> SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.containsKey(uiBlueprintVersion.blueprint.id) && SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.get(uiBlueprintVersion.blueprint.id).defaultBlueprintVersionIds.contains(uiBlueprintVersion.blueprintVersion.id))
                    .forEach(uiBlueprintVersion -> daltetraEnrichedVersionsBlueprintVersionMap.put(uiBlueprintVersion.blueprintVersion.id, uiBlueprintVersion));

            loaded.set(true);
        }
    }

    @Override
    public EnrichedBlueprintVersion getSystemEnrichedDefaultBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        assert blueprintVersionId != null;
        if (!loaded.get()) {
            initBlueprintVersion(blueprintsDataService);
        }
        EnrichedBlueprintVersion enrichedBlueprintVersion = daltetraEnrichedVersionsBlueprintVersionMap.get(blueprintVersionId);
        // A version that was not a system default at load time ends here with an unchecked
        // exception rather than null.
        if (enrichedBlueprintVersion == null) {
            throw new RuntimeException("Default blueprint version for system blueprint not found: " + blueprintVersionId);
        }
        return enrichedBlueprintVersion;
    }
}
