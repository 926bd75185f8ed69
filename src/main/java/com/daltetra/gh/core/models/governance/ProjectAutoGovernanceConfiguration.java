/*
 * Project-level auto-governance configuration, serialized under the type name "project". It holds
 * separate nested configurations for bundles, models and model versions, each defaulting to
 * disabled with no blueprint version.
 */
package com.daltetra.gh.core.models.governance;

import javax.annotation.Nullable;

public class ProjectAutoGovernanceConfiguration extends ArtifactAutoGovernanceConfiguration {
    public static final String TYPE = "project";

    public AutoGovernanceConfiguration bundlesConfig = new AutoGovernanceConfiguration();
    public AutoGovernanceConfiguration modelsConfig = new AutoGovernanceConfiguration();
    public AutoGovernanceConfiguration modelVersionsConfig = new AutoGovernanceConfiguration();

    /**
     * Private, so code outside this class obtains instances through build.
     */
    private ProjectAutoGovernanceConfiguration() {

    }

    /**
     * The artifact id may be null. The three configurations are stored by reference in place of
     * the disabled defaults, so later changes to them are visible here.
     */
    public static ProjectAutoGovernanceConfiguration build(
        @Nullable String artifactId,
        AutoGovernanceConfiguration bundlesConfig,
        AutoGovernanceConfiguration modelsConfig,
        AutoGovernanceConfiguration modelVersionsConfig
    ) {
        ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration = new ProjectAutoGovernanceConfiguration();
        projectAutoGovernanceConfiguration.artifactId = artifactId;
        projectAutoGovernanceConfiguration.bundlesConfig = bundlesConfig;
        projectAutoGovernanceConfiguration.modelsConfig = modelsConfig;
        projectAutoGovernanceConfiguration.modelVersionsConfig = modelVersionsConfig;
        return projectAutoGovernanceConfiguration;
    }

}
