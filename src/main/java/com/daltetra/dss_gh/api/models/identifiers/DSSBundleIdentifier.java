package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A bundle of a project.
 */
public class DSSBundleIdentifier extends DSSProjectIdentifier {
    /**
     * It is read together with the inherited node id and project key.
     */
    public String bundleId;
}
