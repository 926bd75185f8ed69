package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A saved model of a project.
 */
public class DSSSavedModelIdentifier extends DSSProjectIdentifier {
    /**
     * It is read together with the inherited node id and project key.
     */
    public String savedModelId;
}
