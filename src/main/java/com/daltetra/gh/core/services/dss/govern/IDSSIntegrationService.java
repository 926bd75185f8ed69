/*
 * Declares the Govern-side operations for artifacts tied to Daltetra items: showing or hiding
 * artifacts one at a time or in a batch, checking create permission on a blueprint, archiving,
 * listing related projects, and gathering the Daltetra source objects behind an artifact or a
 * deployer infrastructure. Every method except archiveGovernArtifact takes an AuthCtx. All seven
 * declare IOException, and five of them also declare DKUSecurityException.
 */
package com.daltetra.gh.core.services.dss.govern;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.dss.DaltetraDeploymentSourceObjects;
import com.daltetra.gh.core.models.dss.DaltetraSourceObjects;
import com.daltetra.gh.core.models.ui.UIArtifact;

import java.io.IOException;
import java.util.List;

/**
 * Govern-side operations on artifacts that are linked to Daltetra items.
 */
public interface IDSSIntegrationService {
    boolean setArtifactVisibility(final AuthCtx authCtx, final String artifactId, final boolean setVisible) throws IOException, DKUSecurityException;

    List<String> setArtifactVisibilities(AuthCtx authCtx, List<String> artifactIds, boolean setVisible) throws IOException, DKUSecurityException;

    boolean hasAtLeastOneBPVWithCreatePermission(AuthCtx authCtx, String blueprintId) throws IOException;

    void archiveGovernArtifact(String artifactId) throws IOException;

    List<UIArtifact> listRelatedProjects(final AuthCtx authCtx, final String sourceId) throws IOException, DKUSecurityException;

    DaltetraDeploymentSourceObjects getDaltetraDeploymentSources(AuthCtx authCtx, String infraIdentifier) throws DKUSecurityException, IOException;

    /**
     * Collects the Daltetra items behind one artifact. The deployment variant above looks these up
     * by infrastructure.
     */
    DaltetraSourceObjects getDaltetraSources(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException;
}
