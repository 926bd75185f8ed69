/*
 * Checks the static table of system blueprints: which blueprint ids lock their artifacts, how many
 * system blueprints there are, and how a blueprint's default version ids are looked up and
 * matched. The lock check takes a blueprint id alone and gives false for null and for ids outside
 * the locked set.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemProvidedConstantsTest {
    @Test
    void artifactsAreLockedOnlyForLockedSystemBlueprints() {
        assertTrue(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint("bp.system.daltetra_retrievable_knowledge"));
        assertTrue(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint("bp.system.govern_dataset"));
        assertFalse(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint("bp.system.govern_project"));
        assertFalse(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint("bp.custom"));
        assertFalse(SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(null));
        // The count pins the table's size, so adding or removing a system blueprint means changing
        // this number.
        assertEquals(19, SystemProvidedConstants.SYSTEM_BLUEPRINT_BY_ID.size());
    }

    @Test
    void defaultVersionsAreFoundOnTheirOwnBlueprint() {
        assertEquals(BlueprintVersionId.build("bp.system.daltetra_saved_model_version", "bv.system.agent"),
                SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.agent"));
        // 'bv.system.default' is not among this blueprint's defaults, so looking it up fails with
        // ValidationException.
        assertThrows(ValidationException.class, () -> SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.default"));
        assertEquals(5, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.defaultBlueprintVersionIds.size());
        // matchBlueprint compares only the blueprint part, so it accepts 'bv.x', which is not one
        // of the five defaults.
        assertTrue(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION.matchBlueprint(BlueprintVersionId.build("bp.system.daltetra_saved_model_version", "bv.x")));
    }

    @Test
    void singleDefaultVersionIsTheBlueprintsOwn() {
        // A blueprint with a single default version returns it under its own blueprint id, so
        // GOVERN_MODEL and GOVERN_PROJECT give different ids.
        assertEquals(BlueprintVersionId.build("bp.system.govern_model", "bv.system.default"),
                SystemProvidedConstants.GOVERN_MODEL.getSingleDefaultBlueprintVersionId());
        assertNotEquals(SystemProvidedConstants.GOVERN_MODEL.getSingleDefaultBlueprintVersionId(),
                SystemProvidedConstants.GOVERN_PROJECT.getSingleDefaultBlueprintVersionId());
    }
}
