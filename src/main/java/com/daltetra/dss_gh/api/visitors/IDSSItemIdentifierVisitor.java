/*
 * Declares one visit overload for each identifier class, so an implementation handles each kind of
 * item on its own. Java picks the overload at compile time from the argument's static type:
 * because the project items extend DSSProjectIdentifier, a retrievable knowledge identifier held
 * in a DSSProjectIdentifier variable goes to the project overload, not to its own.
 */
package com.daltetra.dss_gh.api.visitors;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAugmentedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

/**
 * One visit for each kind of Daltetra item identifier.
 */
public interface IDSSItemIdentifierVisitor {
    void visit(DSSProjectIdentifier dssProjectIdentifier);

    void visit(DSSDatasetIdentifier dssDatasetIdentifier);

    void visit(DSSBundleIdentifier dssBundleIdentifier);

    void visit(DSSSavedModelIdentifier dssSavedModelIdentifier);

    void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier);

    /**
     * A saved model version carries both the saved model id and the full version id.
     */
    void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier);

    void visit(DSSAugmentedModelVersionIdentifier dssAugmentedModelVersionIdentifier);

    /**
     * The deployer identifiers extend nothing and carry a node id but no project key.
     */
    void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier);

    void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier);

    void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier);

    void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier);
}
