/*
 * Wraps an Artifact in a typed container for one kind of Daltetra item, each kind fixing which
 * artifact field holds the item's key. The subclass constructors are private, so containers are
 * made only through the static build methods, and getIdentifier then reads the chosen field. Only
 * buildProject sets isCreation; the others leave it false until a caller sets it.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.services.dss.DSSIntegrationConstants;

/**
 * An artifact that stands for a Daltetra item, known by the item's own key read from its fields.
 * isCreation tells whether the artifact is being created rather than updated.
 */
public abstract class DSSArtifactContainer<T extends DSSArtifactContainer<T>> {
    /**
     * Public and mutable, so it may be replaced after building; getIdentifier reads whichever
     * artifact is set at the time of the call.
     */
    public Artifact artifact;
    public boolean isCreation;

    /**
     * Set once by each subclass to its key field, e.g. KEY_DALTETRA_DATASET_NAME for datasets.
     */
    private final String identifierFieldId;

    protected DSSArtifactContainer(Artifact artifact, String identifierFieldId) {
        this.artifact = artifact;
        this.identifierFieldId = identifierFieldId;
    }

    public String getIdentifier() {
        // A missing key field makes get return null and this throw NullPointerException; a JSON
        // null or a JSON object value makes getAsString throw instead.
        return artifact.fields.get(identifierFieldId).getAsString();
    }

    public static class DSSProjectArtifactContainer extends DSSArtifactContainer<DSSProjectArtifactContainer> {
        private DSSProjectArtifactContainer(Artifact artifact) {
            super(artifact, DSSIntegrationConstants.KEY_DALTETRA_PROJECT_KEY);
        }
    }

    public static class DSSBundleArtifactContainer extends DSSArtifactContainer<DSSBundleArtifactContainer> {
        private DSSBundleArtifactContainer(Artifact artifact) {
            super(artifact, DSSIntegrationConstants.KEY_DALTETRA_BUNDLE_ID);
        }
    }

    public static class DSSDatasetArtifactContainer extends DSSArtifactContainer<DSSDatasetArtifactContainer> {
        private DSSDatasetArtifactContainer(Artifact artifact) {
            super(artifact, DSSIntegrationConstants.KEY_DALTETRA_DATASET_NAME);
        }
    }

    public static class DSSSavedModelArtifactContainer extends DSSArtifactContainer<DSSSavedModelArtifactContainer> {
        private DSSSavedModelArtifactContainer(Artifact artifact) {
            super(artifact, DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_ID);
        }
    }

    public static class DSSRetrievableKnowledgeArtifactContainer extends DSSArtifactContainer<DSSRetrievableKnowledgeArtifactContainer> {
        private DSSRetrievableKnowledgeArtifactContainer(Artifact artifact) {
            super(artifact, DSSIntegrationConstants.KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID);
        }
    }

    /**
     * Keyed by the saved model version id field alone, not by the saved model id.
     */
    public static class DSSSavedModelVersionArtifactContainer extends DSSArtifactContainer<DSSSavedModelVersionArtifactContainer> {
        private DSSSavedModelVersionArtifactContainer(Artifact artifact) {
            super(artifact, DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_VERSION_ID);
        }
    }

    /**
     * Sets isCreation after construction because the shared constructor does not take it.
     */
    public static DSSProjectArtifactContainer buildProject(Artifact artifact, boolean isCreation) {
        DSSProjectArtifactContainer container = new DSSProjectArtifactContainer(artifact);
        container.isCreation = isCreation;
        return container;
    }

    public static DSSBundleArtifactContainer buildBundle(Artifact artifact) {
        return new DSSBundleArtifactContainer(artifact);
    }

    public static DSSDatasetArtifactContainer buildDataset(Artifact artifact) {
        return new DSSDatasetArtifactContainer(artifact);
    }

    public static DSSSavedModelArtifactContainer buildSavedModel(Artifact artifact) {
        return new DSSSavedModelArtifactContainer(artifact);
    }

    public static DSSRetrievableKnowledgeArtifactContainer buildRetrievableKnowledge(Artifact artifact) {
        return new DSSRetrievableKnowledgeArtifactContainer(artifact);
    }

    public static DSSSavedModelVersionArtifactContainer buildSavedModelVersion(Artifact artifact) {
        return new DSSSavedModelVersionArtifactContainer(artifact);
    }
}
