/*
 * Model-level auto-governance configuration, serialized under the type name "model", with one
 * nested configuration for the model's versions that defaults to disabled.
 */
package com.daltetra.gh.core.models.governance;

public class ModelAutoGovernanceConfiguration extends ArtifactAutoGovernanceConfiguration {
    public static final String TYPE = "model";

    public AutoGovernanceConfiguration modelVersionsConfig = new AutoGovernanceConfiguration();

    /**
     * Replaces the default nested configuration with the given reference as-is, so passing null
     * leaves modelVersionsConfig null.
     */
    public static ModelAutoGovernanceConfiguration build(String artifactId, AutoGovernanceConfiguration modelVersionsConfig) {
        ModelAutoGovernanceConfiguration modelAutoGovernConfiguration = new ModelAutoGovernanceConfiguration();
        modelAutoGovernConfiguration.artifactId = artifactId;
        modelAutoGovernConfiguration.modelVersionsConfig = modelVersionsConfig;
        return modelAutoGovernConfiguration;
    }

}
