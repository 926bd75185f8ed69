package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A version of a saved model of a project.
 */
public class DSSSavedModelVersionIdentifier extends DSSProjectIdentifier {
    /**
     * It extends DSSProjectIdentifier directly, so it is not a DSSSavedModelIdentifier, and it
     * repeats savedModelId.
     */
    public String savedModelId;
    public String fullModelVersionId;
}
