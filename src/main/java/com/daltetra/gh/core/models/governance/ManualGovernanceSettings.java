/*
 * Settings describing a manual governance request. Each of project, bundle, model and model
 * version has an optional settings block carrying a version id, alongside optional project and
 * model auto-governance configurations and a flag for deleting auto-governance configuration. A
 * project block either describes one to create or points at an existing artifact, chosen by its
 * JSON type name. The build factories fill only the four settings blocks; the auto-governance
 * fields stay null and the delete flag stays false.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

@UIModel
public class ManualGovernanceSettings {

    @Nullable
    public ProjectSettings projectSettings;

    @Nullable
    public ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration;


    //Bundle settings
    @Nullable
    public BundleSettings bundleSettings;


    //Saved Model Settings
    @Nullable
    public ModelSettings modelSettings;
    @Nullable
    public ModelVersionSettings modelVersionSettings;
    @Nullable
    public ModelAutoGovernanceConfiguration modelAutoGovernanceConfiguration;


    /**
     * Primitive, so it is never null in Java; it defaults to false, and neither build method sets
     * it.
     */
    @UINullable
    public boolean deleteAutoGovernanceConfiguration = false;

    /**
     * Every settings block is null.
     */
    public static ManualGovernanceSettings build() {
        return build(null, null, null, null);
    }

    /**
     * Stores the four blocks as given; any of them may be null, which leaves that artifact kind
     * without settings.
     */
    public static ManualGovernanceSettings build(
        @Nullable ProjectSettings projectSettings,
        @Nullable BundleSettings bundleSettings,
        @Nullable ModelSettings modelSettings,
        @Nullable ModelVersionSettings modelVersionSettings
    ) {
        ManualGovernanceSettings manualGovernanceSettings = new ManualGovernanceSettings();
        manualGovernanceSettings.projectSettings = projectSettings;
        manualGovernanceSettings.bundleSettings = bundleSettings;
        manualGovernanceSettings.modelSettings = modelSettings;
        manualGovernanceSettings.modelVersionSettings = modelVersionSettings;
        return manualGovernanceSettings;
    }

    /**
     * On deserialization, type "create" yields CreateProjectSettings and "existing" yields
     * ExistingProjectSettings. Both share the three child-governance flags defined here.
     */
    @PolyJSON({
        @Mapping(
            type = CreateProjectSettings.TYPE,
            value = CreateProjectSettings.class
        ),
        @Mapping(
            type = ExistingProjectSettings.TYPE,
            value = ExistingProjectSettings.class
        )
    })
    public abstract static class ProjectSettings {
        public boolean governChildrenBundles;
        public boolean governChildrenSavedModels;
        public boolean governChildrenAugmentedSavedModelVersions;
    }

    /**
     * Describes a project to be created, with a version id and an optional business initiative
     * artifact id.
     */
    public static class CreateProjectSettings extends ProjectSettings {
        public static final String TYPE = "create";
        public String versionId;
        @Nullable
        public String businessInitiativeArtifactId;

        /**
         * The version id comes first and the business initiative id last. This differs from
         * ExistingProjectSettings.build, which takes an artifact id first and no initiative id.
         */
        public static CreateProjectSettings build(
            String versionId,
            boolean governChildrenBundles,
            boolean governChildrenSavedModels,
            boolean governChildrenAugmentedSavedModelVersions,
            @Nullable String businessInitiativeArtifactId) {
            CreateProjectSettings createProjectSettings = new CreateProjectSettings();
            createProjectSettings.versionId = versionId;
            createProjectSettings.governChildrenBundles = governChildrenBundles;
            createProjectSettings.governChildrenSavedModels = governChildrenSavedModels;
            createProjectSettings.governChildrenAugmentedSavedModelVersions = governChildrenAugmentedSavedModelVersions;
            createProjectSettings.businessInitiativeArtifactId = businessInitiativeArtifactId;
            return createProjectSettings;
        }
    }

    /**
     * Identifies an existing project by artifactId and carries no version id.
     */
    public static class ExistingProjectSettings extends ProjectSettings {
        public static final String TYPE = "existing";
        public String artifactId;

        public static ExistingProjectSettings build(
            String artifactId,
            boolean governChildrenBundles,
            boolean governChildrenSavedModels,
            boolean governChildrenAugmentedSavedModelVersions
        ) {
            ExistingProjectSettings existingProjectSettings = new ExistingProjectSettings();
            existingProjectSettings.artifactId = artifactId;
            existingProjectSettings.governChildrenBundles = governChildrenBundles;
            existingProjectSettings.governChildrenSavedModels = governChildrenSavedModels;
            existingProjectSettings.governChildrenAugmentedSavedModelVersions = governChildrenAugmentedSavedModelVersions;
            return existingProjectSettings;
        }
    }

    /**
     * A bundle's settings consist of a version id only.
     */
    public static class BundleSettings {
        public String versionId;

        public static BundleSettings build(String versionId) {
            BundleSettings bundleSettings = new BundleSettings();
            bundleSettings.versionId = versionId;
            return bundleSettings;
        }
    }

    /**
     * Adds a flag for governing child saved model versions to the model's version id.
     */
    public static class ModelSettings {
        public String versionId;
        public boolean governChildrenSavedModelVersions;

        /**
         * The governChildrenVersions argument is stored in governChildrenSavedModelVersions.
         */
        public static ModelSettings build(String versionId, boolean governChildrenVersions) {
            ModelSettings modelSettings = new ModelSettings();
            modelSettings.versionId = versionId;
            modelSettings.governChildrenSavedModelVersions = governChildrenVersions;
            return modelSettings;
        }
    }

    /**
     * A model version's settings consist of a version id only.
     */
    public static class ModelVersionSettings {
        public String versionId;

        public static ModelVersionSettings build(String versionId) {
            ModelVersionSettings modelVersionSettings = new ModelVersionSettings();
            modelVersionSettings.versionId = versionId;
            return modelVersionSettings;
        }
    }

}
