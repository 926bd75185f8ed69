package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A deployment of the project deployer of a node.
 */
public class DSSProjectDeployerDeploymentIdentifier {
    /**
     * It does not extend DSSProjectIdentifier, since a deployer item carries no project key.
     */
    public String nodeId;
    public String deploymentId;
}
