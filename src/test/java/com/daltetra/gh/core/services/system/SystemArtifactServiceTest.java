/*
 * Exercises the system artifact service and the system blueprint version cache against a test
 * database that is built afresh for each test. Setup stores three system blueprints at their
 * default version and one signoff configuration, then takes both services from the database's
 * beans. Tests create artifacts through the shared create helper, then read them back through the
 * artifacts data service or direct SQL. The checks cover ids drawn from the sequence, initial
 * signoffs, updates that change nothing and so skip the write, reverted blueprint moves, upsert
 * routing and cache identity.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.GovernTestDatabase;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemArtifactServiceTest {
    /**
     * Each id pairs a system blueprint with its default version; only this first one is given a
     * signoff configuration in setUp.
     */
    private static final BlueprintVersionId RETRIEVABLE_KNOWLEDGE = BlueprintVersionId.build("bp.system.daltetra_retrievable_knowledge", "bv.system.default");
    private static final BlueprintVersionId DATASET = BlueprintVersionId.build("bp.system.daltetra_dataset", "bv.system.default");
    private static final BlueprintVersionId GOVERN_PROJECT = BlueprintVersionId.build("bp.system.govern_project", "bv.system.default");

    private GovernTestDatabase db;
    private ISystemArtifactService service;
    private IArtifactsDataService artifactsDataService;

    @BeforeEach
    void setUp() throws Exception {
        db = new GovernTestDatabase();
        for (BlueprintVersionId id : new BlueprintVersionId[]{RETRIEVABLE_KNOWLEDGE, DATASET, GOVERN_PROJECT}) {
            storeBlueprintVersion(id);
        }
        // Gives the retrievable knowledge default version one signoff step, 'review', so artifacts
        // created on that version get exactly one signoff, while the other two versions get none.
        db.insert("signoff_configurations", "signoff_configuration_json",
                "{\"id\": {\"blueprintVersionId\": {\"blueprintId\": \"bp.system.daltetra_retrievable_knowledge\", \"versionId\": \"bv.system.default\"}, \"stepId\": \"review\"}, \"title\": \"Review\"}");
        service = db.bean(ISystemArtifactService.class);
        artifactsDataService = db.bean(IArtifactsDataService.class);
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    /**
     * Each blueprint needs both a blueprint row and a version row, and the version JSON nests the
     * blueprint id next to the version id.
     */
    private void storeBlueprintVersion(BlueprintVersionId id) {
        db.insert("blueprints", "blueprint_json", "{\"id\": \"" + id.blueprintId + "\"}");
        db.insert("blueprint_versions", "blueprint_version_json",
                "{\"id\": {\"blueprintId\": \"" + id.blueprintId + "\", \"versionId\": \"" + id.versionId + "\"}}");
    }

    /**
     * Every created artifact uses the retrievable knowledge version and carries a
     * retrievable_knowledge_id field; its id is left null, since
     * createRefusesAnArtifactThatHasAnId shows that a preset id is rejected.
     */
    private EnrichedArtifact create(String name) throws Exception {
        Artifact artifact = new Artifact();
        artifact.name = name;
        artifact.fields.put("retrievable_knowledge_id", new JsonPrimitive("kb1"));
        return service.createSystemArtifact(RETRIEVABLE_KNOWLEDGE, artifact);
    }

    @Test
    void createStoresANewArtifactWithItsInitialSignoffs() throws Exception {
        // Setting the sequence to 41 makes its next value 42, so the new artifact's id is expected
        // to be 'ar.42'.
        db.jdbcTemplate.queryForObject("SELECT setval('artifacts_seq', 41)", Long.class);
        EnrichedArtifact created = create("Knowledge");

        assertEquals("ar.42", created.artifact.id);
        assertEquals("Knowledge", created.artifact.name);
        assertEquals(new JsonPrimitive("kb1"), created.artifact.fields.get("retrievable_knowledge_id"));
        assertEquals(RETRIEVABLE_KNOWLEDGE, created.artifact.blueprintVersionId);
        assertEquals(1, created.signoffs.size());
        Signoff signoff = created.signoffs.get(0);
        // A signoff id combines the artifact id with the configuration's step id.
        assertEquals(SignoffId.build(created.artifact.id, "review"), signoff.signoffId);
        assertEquals(Signoff.SignoffStatus.NOT_STARTED, signoff.status);
        assertEquals(0, signoff.cycleIndex);
        assertEquals("Review", signoff.configuration.title);
        // Reading the artifact back must give an equal enriched artifact, which shows that the
        // create path stored what it returned.
        assertEquals(created, artifactsDataService.getArtifact(created.artifact.id));
    }

    @Test
    void createRefusesAnArtifactThatHasAnId() {
        Artifact artifact = new Artifact();
        artifact.id = "ar.7";
        assertThrows(ValidationException.class, () -> service.createSystemArtifact(RETRIEVABLE_KNOWLEDGE, artifact));
    }

    @Test
    void updateStoresAChangeAndWritesNothingWithoutOne() throws Exception {
        String id = create("Knowledge").artifact.id;

        // The lambda mutates the loaded enriched artifact in place, and the service then persists
        // the change, as the next read shows.
        service.updateSystemArtifact(id, ea -> ea.artifact.fields.put("llm_id", new JsonPrimitive("llm1")));
        assertEquals(new JsonPrimitive("llm1"), artifactsDataService.getArtifact(id).artifact.fields.get("llm_id"));

        // A key that the model does not know is lost by any write of the artifact.
        db.jdbcTemplate.update("UPDATE artifacts SET artifact_json = artifact_json || '{\"marker\": 1}' WHERE artifact_id = ?", id);
        // Setting the name to its current value is no change, so nothing is written; the marker
        // surviving in exactly one row proves that the row was left untouched.
        EnrichedArtifact unchanged = service.updateSystemArtifact(id, ea -> ea.artifact.name = "Knowledge");
        assertEquals("Knowledge", unchanged.artifact.name);
        // Here '?' is the PostgreSQL jsonb key-exists operator, and the query is run without bound
        // parameters.
        assertEquals(1, db.jdbcTemplate.queryForObject("SELECT count(*) FROM artifacts WHERE artifact_json ? 'marker'", Integer.class));

        Artifact unknown = new Artifact();
        unknown.id = "ar.404";
        // An id with no stored row makes the update fail with DataStoreIOException rather than
        // create the artifact.
        assertThrows(DataStoreIOException.class, () -> service.updateSystemArtifact(unknown));
    }

    @Test
    void blueprintChangeIsKeptBetweenLockedBlueprintsOnly() throws Exception {
        String id = create("Knowledge").artifact.id;

        // The switch to GOVERN_PROJECT is undone, while the rename made in the same update is
        // kept.
        EnrichedArtifact reverted = service.updateSystemArtifact(id, ea -> {
            ea.artifact.blueprintVersionId = GOVERN_PROJECT;
            ea.artifact.name = "Renamed";
        });
        assertEquals(RETRIEVABLE_KNOWLEDGE, reverted.artifact.blueprintVersionId);
        assertEquals("Renamed", reverted.artifact.name);

        // This overload takes a whole artifact instead of a mutator; the move to DATASET is kept,
        // and the returned enriched artifact carries the DATASET blueprint as well.
        Artifact moved = artifactsDataService.getArtifact(id).artifact;
        moved.blueprintVersionId = DATASET;
        EnrichedArtifact kept = service.updateSystemArtifact(moved);
        assertEquals(DATASET, kept.artifact.blueprintVersionId);
        assertEquals("bp.system.daltetra_dataset", kept.blueprint.id);
        assertEquals(DATASET, artifactsDataService.getArtifact(id).artifact.blueprintVersionId);
    }

    @Test
    void upsertCreatesForABlankIdAndPatchesOtherwise() throws Exception {
        // A whitespace-only id counts as blank, so a new artifact is created on the version that
        // is passed in.
        EnrichedArtifact created = service.upsertPatchSystemArtifact(" ", RETRIEVABLE_KNOWLEDGE, ea -> ea.artifact.name = "New");
        assertEquals("New", artifactsDataService.getArtifact(created.artifact.id).artifact.name);

        // With an existing id the call patches that artifact, which stays on RETRIEVABLE_KNOWLEDGE
        // even though GOVERN_PROJECT is passed.
        EnrichedArtifact patched = service.upsertPatchSystemArtifact(created.artifact.id, GOVERN_PROJECT, ea -> ea.artifact.name = "Patched");
        assertEquals(created.artifact.id, patched.artifact.id);
        assertEquals("Patched", patched.artifact.name);
        assertEquals(RETRIEVABLE_KNOWLEDGE, patched.artifact.blueprintVersionId);
    }

    @Test
    void cacheGivesStoredDefaultVersionsOfSystemBlueprintsOnly() throws Exception {
        BlueprintVersionId custom = BlueprintVersionId.build("bp.system.daltetra_retrievable_knowledge", "bv.custom");
        // A second, non-default version of a system blueprint is stored so that the cache can be
        // shown to refuse it even though its row exists.
        db.insert("blueprint_versions", "blueprint_version_json",
                "{\"id\": {\"blueprintId\": \"bp.system.daltetra_retrievable_knowledge\", \"versionId\": \"bv.custom\"}}");
        ISystemProvidedBlueprintVersionsCacheService cache = db.bean(ISystemProvidedBlueprintVersionsCacheService.class);

        EnrichedBlueprintVersion found = cache.getSystemEnrichedDefaultBlueprintVersion(RETRIEVABLE_KNOWLEDGE);
        assertEquals(RETRIEVABLE_KNOWLEDGE, found.blueprintVersion.id);
        assertEquals("review", found.signoffsConfigurations.get(0).id.stepId);
        // assertSame requires the second lookup to return the very same cached instance, not an
        // equal one built again.
        assertSame(found, cache.getSystemEnrichedDefaultBlueprintVersion(RETRIEVABLE_KNOWLEDGE));
        // DATASET has no signoff configuration, so its list comes back empty rather than null.
        assertTrue(cache.getSystemEnrichedDefaultBlueprintVersion(DATASET).signoffsConfigurations.isEmpty());
        // Only default versions are served, so the stored custom version throws.
        assertThrows(RuntimeException.class, () -> cache.getSystemEnrichedDefaultBlueprintVersion(custom));
    }
}
