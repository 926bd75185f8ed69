package com.daltetra.dss_gh.api.models.identifiers;

/**
 * An augmented model version of a project, known by its LLM id.
 */
public class DSSAugmentedModelVersionIdentifier extends DSSProjectIdentifier {
    /**
     * The node id and project key are inherited, and llmId picks the version.
     */
    public String llmId;
}
