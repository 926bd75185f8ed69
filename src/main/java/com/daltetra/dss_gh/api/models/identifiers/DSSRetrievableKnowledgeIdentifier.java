package com.daltetra.dss_gh.api.models.identifiers;

/**
 * A retrievable knowledge of a project.
 */
public class DSSRetrievableKnowledgeIdentifier extends DSSProjectIdentifier {
    /**
     * It is read together with the inherited node id and project key.
     */
    public String retrievableKnowledgeId;
}
