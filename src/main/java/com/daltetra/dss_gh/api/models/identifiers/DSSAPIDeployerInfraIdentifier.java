package com.daltetra.dss_gh.api.models.identifiers;

/**
 * An infrastructure of the API deployer of a node.
 */
public class DSSAPIDeployerInfraIdentifier {
    /**
     * It does not extend DSSProjectIdentifier, since an infrastructure carries no project key.
     */
    public String nodeId;
    public String infraId;
}
