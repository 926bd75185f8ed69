package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A dataset of a project.
 */
public class DSSDatasetIdentifier extends DSSProjectIdentifier {
    /**
     * It is read together with the inherited node id and project key.
     */
    public String datasetName;
}
