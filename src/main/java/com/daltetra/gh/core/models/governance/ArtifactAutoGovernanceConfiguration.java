/*
 * Abstract base for per-artifact auto-governance configurations. The PolyJSON mapping ties the
 * type name "project" to ProjectAutoGovernanceConfiguration and "model" to
 * ModelAutoGovernanceConfiguration for polymorphic JSON.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

@PolyJSON({
        @Mapping(
            type = ProjectAutoGovernanceConfiguration.TYPE,
            value = ProjectAutoGovernanceConfiguration.class
        ),
        @Mapping(
                type = ModelAutoGovernanceConfiguration.TYPE,
                value = ModelAutoGovernanceConfiguration.class
        )
})
@UIModel //Needed to generate Front-part type
public abstract class ArtifactAutoGovernanceConfiguration implements LoggableAPIResource {
    @Nullable
    public String artifactId;

    // Exposes a single "id" entry for logging. Collections.singletonMap accepts null values, so a
    // missing artifactId logs as a null id rather than failing.
    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        return Collections.singletonMap("id", this.artifactId);
    }
}
