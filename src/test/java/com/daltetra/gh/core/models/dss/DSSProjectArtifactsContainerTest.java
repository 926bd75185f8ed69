/*
 * Checks how the DSS project artifacts container keys artifacts by an identifying field. A second
 * artifact under an identifier the container already holds is put on the duplicate list. Replace
 * methods overwrite without recording a duplicate, and getOnlyCreatedArtifacts keeps only items
 * flagged as creations.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;
import com.google.gson.JsonPrimitive;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DSSProjectArtifactsContainerTest {
    /**
     * Builds an artifact whose only field is the identifying one the container keys on, for
     * example artifact("bundle_id", "b1").
     */
    private static Artifact artifact(String fieldId, String value) {
        Artifact artifact = new Artifact();
        artifact.fields.put(fieldId, new JsonPrimitive(value));
        return artifact;
    }

    @Test
    void secondArtifactWithAHeldIdentifierIsADuplicate() {
        DSSProjectArtifactsContainer container = new DSSProjectArtifactsContainer();
        Artifact project = artifact("project_key", "P");
        Artifact otherProject = artifact("project_key", "Q");
        Artifact bundle = artifact("bundle_id", "b1");
        Artifact sameBundle = artifact("bundle_id", "b1");
        container.setProject(project, true);
        // A project is already held, so Q is recorded in duplicatedArtifacts and P stays the
        // container's project.
        container.setProject(otherProject, true);
        container.addBundle(bundle);
        // This bundle has the same bundle_id b1 as the previous one, so it becomes a duplicate.
        // The b2 bundle below is new, which makes two bundles in total.
        container.addBundle(sameBundle);
        container.addBundle(artifact("bundle_id", "b2"));
        container.addDataset(artifact("dataset_name", "d1"));
        container.addSavedModelVersion(artifact("full_model_version_id", "v1"));

        assertSame(project, container.getDSSProject().artifact);
        assertSame(bundle, container.getDSSBundles().get("b1").artifact);
        assertEquals(2, container.getDSSBundles().size());
        // Duplicates are listed in the order they were added: first the second project, then the
        // second b1 bundle.
        assertEquals(List.of(otherProject, sameBundle), container.duplicatedArtifacts.stream().map(c -> c.artifact).toList());
        assertTrue(container.getDSSSavedModelVersions().containsKey("v1"));
        assertTrue(container.getDSSDatasets().containsKey("d1"));
    }

    @Test
    void replaceOverwritesWithoutDuplicate() {
        DSSProjectArtifactsContainer container = new DSSProjectArtifactsContainer();
        container.addSavedModel(artifact("saved_model_id", "m1"));
        DSSArtifactContainer.DSSSavedModelArtifactContainer replacement = DSSArtifactContainer.buildSavedModel(artifact("saved_model_id", "m1"));
        // Replacing under the existing key m1 swaps in the new container and records no duplicate.
        container.replaceSavedModel(replacement);
        DSSArtifactContainer.DSSProjectArtifactContainer project = DSSArtifactContainer.buildProject(artifact("project_key", "P"), false);
        // A project is set first, so the following replaceProject call has one to overwrite.
        container.setProject(DSSArtifactContainer.buildProject(artifact("project_key", "P"), false));
        container.replaceProject(project);

        assertSame(replacement, container.getDSSSavedModels().get("m1"));
        assertSame(project, container.getDSSProject());
        assertTrue(container.duplicatedArtifacts.isEmpty());
    }

    @Test
    void onlyCreatedArtifactsAreKept() {
        DSSProjectArtifactsContainer container = new DSSProjectArtifactsContainer();
        // This project is added from a bare artifact and is not flagged here, so the filtered
        // container below holds no project.
        container.setProject(artifact("project_key", "P"), false);
        DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer created = DSSArtifactContainer.buildRetrievableKnowledge(artifact("retrievable_knowledge_id", "k1"));
        created.isCreation = true;
        container.addRetrievableKnowledge(created);
        // k2 is added from a bare artifact without the creation flag, so the filter must leave it
        // out.
        container.addRetrievableKnowledge(artifact("retrievable_knowledge_id", "k2"));
        DSSArtifactContainer.DSSDatasetArtifactContainer dataset = DSSArtifactContainer.buildDataset(artifact("dataset_name", "d1"));
        dataset.isCreation = true;
        container.addDataset(dataset);

        DSSProjectArtifactsContainer onlyCreated = container.getOnlyCreatedArtifacts();

        assertNull(onlyCreated.getDSSProject());
        // Only k1 remains. The assertSame below shows it is the same container object, not a copy.
        assertEquals(List.of("k1"), List.copyOf(onlyCreated.getDSSRetrievableKnowledges().keySet()));
        assertSame(created, onlyCreated.getDSSRetrievableKnowledges().get("k1"));
        assertTrue(onlyCreated.getDSSDatasets().isEmpty());
    }
}
