/*
 * Round-trips manual governance settings through the JSON utility. It checks that polymorphic
 * parts carry a type tag and are read back as their concrete classes. It also checks that
 * auto-governance configurations report their artifact id for logging, including when that id is
 * null.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ManualGovernanceSettingsTest {
    /**
     * An enabled configuration pointing at a blueprint version. It serves as the input and as the
     * expected value after parsing.
     */
    private static final AutoGovernanceConfiguration ENABLED =
            AutoGovernanceConfiguration.build(AutoGovernanceStatus.ENABLED, BlueprintVersionId.build("bp.system.govern_bundle", "bv.system.default"));

    @Test
    void settingsAreReadBackIntoTheirConcreteClasses() {
        // The last two build arguments are null here. The auto-governance configurations are
        // assigned to their fields afterwards.
        ManualGovernanceSettings settings = ManualGovernanceSettings.build(
                ManualGovernanceSettings.CreateProjectSettings.build("bv.a", true, false, true, "ar.1"),
                ManualGovernanceSettings.BundleSettings.build("bv.b"), null, null);
        settings.projectAutoGovernanceConfiguration = ProjectAutoGovernanceConfiguration.build("ar.2", ENABLED,
                AutoGovernanceConfiguration.buildDisabled(), AutoGovernanceConfiguration.buildDisabled());
        settings.modelAutoGovernanceConfiguration = ModelAutoGovernanceConfiguration.build("ar.3", ENABLED);

        JsonObject json = JSON.parse(JSON.json(settings), JsonObject.class);
        // The serialized JSON carries a type tag: create for new-project settings and project for
        // project auto-governance. Parsing uses this tag to pick the subclass.
        assertEquals("create", json.getAsJsonObject("projectSettings").get("type").getAsString());
        assertEquals("project", json.getAsJsonObject("projectAutoGovernanceConfiguration").get("type").getAsString());

        ManualGovernanceSettings read = JSON.parse(JSON.json(settings), ManualGovernanceSettings.class);
        ManualGovernanceSettings.CreateProjectSettings project = assertInstanceOf(ManualGovernanceSettings.CreateProjectSettings.class, read.projectSettings);
        assertEquals("ar.1", project.businessInitiativeArtifactId);
        assertEquals(true, project.governChildrenAugmentedSavedModelVersions);
        assertEquals("bv.b", read.bundleSettings.versionId);
        assertEquals(ENABLED, read.projectAutoGovernanceConfiguration.bundlesConfig);
        assertEquals(AutoGovernanceConfiguration.buildDisabled(), read.projectAutoGovernanceConfiguration.modelsConfig);
        assertEquals(ENABLED, read.modelAutoGovernanceConfiguration.modelVersionsConfig);

        // Existing-project settings are checked separately because they are a different subclass,
        // identified by an artifactId.
        ManualGovernanceSettings existing = ManualGovernanceSettings.build(
                ManualGovernanceSettings.ExistingProjectSettings.build("ar.9", false, true, false), null, null, null);
        ManualGovernanceSettings.ExistingProjectSettings readExisting = assertInstanceOf(ManualGovernanceSettings.ExistingProjectSettings.class,
                JSON.parse(JSON.json(existing), ManualGovernanceSettings.class).projectSettings);
        assertEquals("ar.9", readExisting.artifactId);
    }

    @Test
    void autoGovernanceConfigurationIsReadByItsTypeAndLoggedById() {
        ArtifactAutoGovernanceConfiguration read = JSON.parse(JSON.json(ModelAutoGovernanceConfiguration.build("ar.3", ENABLED)),
                ArtifactAutoGovernanceConfiguration.class);
        assertInstanceOf(ModelAutoGovernanceConfiguration.class, read);
        assertEquals(Map.of("id", "ar.3"), read.getLoggableIdentifiers());
        // With a null id, the identifiers map still contains the id key, mapped to null.
        // singletonMap is used because Map.of rejects null values.
        assertEquals(Collections.singletonMap("id", null),
                ProjectAutoGovernanceConfiguration.build(null, ENABLED, ENABLED, ENABLED).getLoggableIdentifiers());
        // A type tag that matches no subclass, dataset here, makes parsing throw a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> JSON.parse("{\"type\": \"dataset\"}", ArtifactAutoGovernanceConfiguration.class));
    }
}
