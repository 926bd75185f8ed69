package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A project of a Daltetra node. The items of a project extend it with their own key.
 */
public class DSSProjectIdentifier {
    /**
     * Every subclass carries these two fields and adds its own key.
     */
    public String nodeId;
    public String projectKey;
}
