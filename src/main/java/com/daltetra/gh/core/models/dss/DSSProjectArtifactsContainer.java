/*
 * Collects the artifact containers of one project, grouped by kind: a single project slot plus
 * maps keyed by each container's identifier for bundles, datasets, saved models, retrievable
 * knowledges and saved model versions. Each add method either takes a raw Artifact and builds its
 * container through the matching DSSArtifactContainer factory, or takes a ready container. The
 * first project, and the first container for each identifier, is kept; later ones are appended to
 * duplicatedArtifacts. Replace methods overwrite without that check, and getOnlyCreatedArtifacts
 * copies creation-flagged entries into a fresh instance.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.gh.core.models.artifacts.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DSSProjectArtifactsContainer {

    /**
     * Null until the first setProject call; after that, setProject leaves it unchanged and only
     * replaceProject can overwrite it.
     */
    private DSSArtifactContainer.DSSProjectArtifactContainer dssProject = null;
    private final Map<String, DSSArtifactContainer.DSSBundleArtifactContainer> dssBundles = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSDatasetArtifactContainer> dssDatasets = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSSavedModelArtifactContainer> dssSavedModels = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer> dssRetrievableKnowledges = new HashMap<>();
    private final Map<String, DSSArtifactContainer.DSSSavedModelVersionArtifactContainer> dssSavedModelVersions = new HashMap<>();

    /**
     * Receives every container rejected because its slot was taken, either a second project or an
     * entry whose identifier is already in its map. Entries keep arrival order, and nothing in
     * this class removes them.
     */
    public final List<DSSArtifactContainer<?>> duplicatedArtifacts = new ArrayList<>();

    public DSSArtifactContainer.DSSProjectArtifactContainer getDSSProject() {
        return dssProject;
    }

    /**
     * Returns the backing map itself, so entries a caller puts into it bypass the duplicate check.
     */
    public Map<String, DSSArtifactContainer.DSSBundleArtifactContainer> getDSSBundles() {
        return dssBundles;
    }

    public Map<String, DSSArtifactContainer.DSSDatasetArtifactContainer> getDSSDatasets() {
        return dssDatasets;
    }

    public Map<String, DSSArtifactContainer.DSSSavedModelArtifactContainer> getDSSSavedModels() {
        return dssSavedModels;
    }

    public Map<String, DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer> getDSSRetrievableKnowledges() {
        return dssRetrievableKnowledges;
    }

    public Map<String, DSSArtifactContainer.DSSSavedModelVersionArtifactContainer> getDSSSavedModelVersions() {
        return dssSavedModelVersions;
    }


    /**
     * Builds the project container from the artifact, passing the creation flag through, then
     * applies the same first-wins rule as the container overload.
     */
    public void setProject(Artifact artifact, boolean isCreation) {
        setProject(DSSArtifactContainer.buildProject(artifact, isCreation));
    }
    public void setProject(DSSArtifactContainer.DSSProjectArtifactContainer container) {
        // For example, setProject(a) followed by setProject(b) leaves a as the project and appends
        // b to duplicatedArtifacts.
        if (dssProject == null) {
            dssProject = container;
        } else {
            duplicatedArtifacts.add(container);
        }
    }

    /**
     * Returns a new container holding only entries whose isCreation flag is set. The project and
     * the bundle, saved model, retrievable knowledge and saved model version maps are filtered;
     * the entries are shared with this container, not rebuilt.
     */
    public DSSProjectArtifactsContainer getOnlyCreatedArtifacts() {
        DSSProjectArtifactsContainer filteredContainer = new DSSProjectArtifactsContainer();

        // Requires a project to have been set, because its isCreation flag is read directly from
        // getDSSProject().
        if (getDSSProject().isCreation) {
            filteredContainer.setProject(getDSSProject());
        }

        // Keys in the source map are already unique, so re-adding through addBundle never puts
        // anything into the new container's duplicate list.
        for (DSSArtifactContainer.DSSBundleArtifactContainer bundle : getDSSBundles().values()) {
            if (bundle.isCreation) {
                filteredContainer.addBundle(bundle);
            }
        }

        for (DSSArtifactContainer.DSSSavedModelArtifactContainer savedModel : getDSSSavedModels().values()) {
            if (savedModel.isCreation) {
                filteredContainer.addSavedModel(savedModel);
            }
        }

        for (DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer retrievableKnowledge : getDSSRetrievableKnowledges().values()) {
            if (retrievableKnowledge.isCreation) {
                filteredContainer.addRetrievableKnowledge(retrievableKnowledge);
            }
        }

        for (DSSArtifactContainer.DSSSavedModelVersionArtifactContainer savedModelVersion : getDSSSavedModelVersions().values()) {
            if (savedModelVersion.isCreation) {
                filteredContainer.addSavedModelVersion(savedModelVersion);
            }
        }

        return filteredContainer;
    }


    /**
     * Overwrites the project unconditionally, unlike setProject, and records nothing as a
     * duplicate.
     */
    public void replaceProject(DSSArtifactContainer.DSSProjectArtifactContainer container) {
        dssProject = container;
    }


    public void addBundle(Artifact artifact) {
        addBundle(DSSArtifactContainer.buildBundle(artifact));
    }
    public void addBundle(DSSArtifactContainer.DSSBundleArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSBundles, container);
    }
    /**
     * Keyed by identifier, so an existing entry with the same identifier is silently replaced and
     * is not moved to duplicatedArtifacts.
     */
    public void replaceBundle(DSSArtifactContainer.DSSBundleArtifactContainer container) {
        dssBundles.put(container.getIdentifier(), container);
    }




    public void addDataset(Artifact artifact) {
        addDataset(DSSArtifactContainer.buildDataset(artifact));
    }
    public void addDataset(DSSArtifactContainer.DSSDatasetArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSDatasets, container);
    }
    public void replaceDataset(DSSArtifactContainer.DSSDatasetArtifactContainer container) {
        dssDatasets.put(container.getIdentifier(), container);
    }




    public void addSavedModel(Artifact artifact) {
        addSavedModel(DSSArtifactContainer.buildSavedModel(artifact));
    }
    public void addSavedModel(DSSArtifactContainer.DSSSavedModelArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSSavedModels, container);
    }
    public void replaceSavedModel(DSSArtifactContainer.DSSSavedModelArtifactContainer container) {
        dssSavedModels.put(container.getIdentifier(), container);
    }





    public void addRetrievableKnowledge(Artifact artifact) {
        addRetrievableKnowledge(DSSArtifactContainer.buildRetrievableKnowledge(artifact));
    }
    public void addRetrievableKnowledge(DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSRetrievableKnowledges, container);
    }
    public void replaceRetrievableKnowledge(DSSArtifactContainer.DSSRetrievableKnowledgeArtifactContainer container) {
        dssRetrievableKnowledges.put(container.getIdentifier(), container);
    }




    public void addSavedModelVersion(Artifact artifact) {
        addSavedModelVersion(DSSArtifactContainer.buildSavedModelVersion(artifact));
    }
    public void addSavedModelVersion(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer container) {
        checkDuplicateAndAdd(this::getDSSSavedModelVersions, container);
    }
    public void replaceSavedModelVersion(DSSArtifactContainer.DSSSavedModelVersionArtifactContainer container) {
        dssSavedModelVersions.put(container.getIdentifier(), container);
    }


    /**
     * Shared by every add method: the supplier selects the target map. If the identifier is
     * already present, the stored container stays and the new one goes to duplicatedArtifacts. For
     * example, adding two bundles with identifier "b1" keeps the first in the map and lists the
     * second as a duplicate.
     */
    private <T extends DSSArtifactContainer<T>> void checkDuplicateAndAdd(Supplier<Map<String, T>> getTarget, T container) {
        Map<String, T> map = getTarget.get();
        if (map.containsKey(container.getIdentifier())) {
            duplicatedArtifacts.add(container);
        } else {
            map.put(container.getIdentifier(), container);
        }
    }
}
