/*
 * Runs MigrationV13400 against a freshly rebuilt test schema and checks what it writes. Current
 * and historical sign-offs get requester fields taken from the history of their own cycle. The
 * shipped blueprints, versions, traces, role assignments and a custom page are stored under one
 * internal migration action. Saved-model permissions are copied to retrievable knowledge, and the
 * governed-model field of model-version blueprints is widened to govern projects. The new custom
 * page is placed in the page order. setUp gives each test its own database and tearDown closes it.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.GovernCoreConfiguration;
import com.daltetra.gh.core.GovernTestDatabase;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MigrationV13400Test {
    /**
     * The history tables searched for revisions tied to the migration action. The permission and
     * configuration history tables are included, but the expected map has no rows for them.
     */
    private static final String[] HISTORY_TABLES = {"blueprints_history", "blueprint_versions_history", "blueprint_version_traces_history",
            "blueprint_role_assignments_history", "blueprint_permissions_history", "custom_pages_history", "govern_configuration_history"};

    private GovernTestDatabase db;

    @BeforeEach
    void setUp() throws Exception {
        // Building the helper drops and recreates the schema, so no test sees another test's rows.
        db = new GovernTestDatabase();
    }

    @AfterEach
    void tearDown() {
        db.close();
    }

    /**
     * Runs the migration as a caller does: the schema as its SQL file, then the shipped provided objects.
     */
    private void migrate() throws Exception {
        // The provided objects folder is converted from a classpath URI to a File, so it must lie
        // on the file system rather than inside a jar.
        File providedObjects = new File(GovernCoreConfiguration.class.getResource("/provided_objects").toURI());
        // The migration gets the DAO from the context, the schema file wrapped as its only
        // migration file, and the provided objects folder.
        new MigrationV13400().run(db.bean(IDBMigrationDAO.class), List.of(MigrationFile.build(GovernTestDatabase.schemaFile().toFile())), providedObjects);
    }

    private JsonObject one(String sql, Object... args) {
        // Spring's queryForObject requires exactly one row, whose text column must hold a JSON
        // object.
        return JSON.parse(db.jdbcTemplate.queryForObject(sql, String.class, args), JsonObject.class);
    }

    /**
     * Inserts one history row holding the revision id, a timestamp of id times 1000, the user, and
     * the sign-off as it stood. Its statusDate is "d" plus the revision id, so revision 3 gets d3.
     */
    private void signoffRevision(long revisionId, String user, String artifactId, int cycleIndex, String status) {
        db.jdbcTemplate.update("INSERT INTO signoffs_history(_revision_json, signoff_json) VALUES(?::jsonb, ?::jsonb)",
                "{\"id\": " + revisionId + ", \"timestamp\": " + revisionId * 1000 + ", \"user\": \"" + user + "\"}",
                signoffJson(artifactId, cycleIndex, status, "d" + revisionId));
    }

    /**
     * Builds sign-off JSON with a fixed review step. Only the artifact id, cycle, status and
     * status date vary.
     */
    private static String signoffJson(String artifactId, int cycleIndex, String status, String statusDate) {
        return "{\"signoffId\": {\"artifactId\": \"" + artifactId + "\", \"stepId\": \"review\"}, \"cycleIndex\": " + cycleIndex
                + ", \"status\": \"" + status + "\", \"statusDate\": \"" + statusDate + "\"}";
    }

    @Test
    void signoffRequestersAreTakenFromTheHistoryOfTheirCycle() throws Exception {
        // ar.1 runs one cycle through to approval. u1 moved it to WAITING_FOR_FEEDBACK at d2 and
        // u2 moved it to WAITING_FOR_APPROVAL at d3, so these are the expected requesters.
        db.insert("signoffs", "signoff_json", signoffJson("ar.1", 0, "APPROVED", "d4"));
        signoffRevision(1, "u0", "ar.1", 0, "NOT_STARTED");
        signoffRevision(2, "u1", "ar.1", 0, "WAITING_FOR_FEEDBACK");
        signoffRevision(3, "u2", "ar.1", 0, "WAITING_FOR_APPROVAL");
        signoffRevision(4, "u3", "ar.1", 0, "APPROVED");
        // ar.2 is now in cycle 1. The cycle 0 request by w1 must be ignored and the cycle 1
        // request by w3 at d8 taken instead.
        db.insert("signoffs", "signoff_json", signoffJson("ar.2", 1, "WAITING_FOR_FEEDBACK", "d8"));
        signoffRevision(5, "w0", "ar.2", 0, "NOT_STARTED");
        signoffRevision(6, "w1", "ar.2", 0, "WAITING_FOR_FEEDBACK");
        signoffRevision(7, "w2", "ar.2", 1, "NOT_STARTED");
        signoffRevision(8, "w3", "ar.2", 1, "WAITING_FOR_FEEDBACK");

        migrate();

        JsonObject first = one("SELECT signoff_json::text FROM signoffs WHERE signoff_artifact_id = 'ar.1'");
        assertEquals("u1", first.get("feedbackRequesterIdentifier").getAsString());
        assertEquals("d2", first.get("feedbackRequestDate").getAsString());
        assertEquals("u2", first.get("approvalRequesterIdentifier").getAsString());
        assertEquals("d3", first.get("approvalRequestDate").getAsString());
        JsonObject second = one("SELECT signoff_json::text FROM signoffs WHERE signoff_artifact_id = 'ar.2'");
        assertEquals("w3", second.get("feedbackRequesterIdentifier").getAsString());
        assertEquals("d8", second.get("feedbackRequestDate").getAsString());
        // No cycle 1 history row of ar.2 reached WAITING_FOR_APPROVAL, so no approval requester is
        // written.
        assertNull(second.get("approvalRequesterIdentifier"));

        // Maps each revision id to whether the feedback requester key exists, followed by both
        // requester values as JSON text, or null when a value is absent.
        Map<Long, String> requesters = db.jdbcTemplate.query("SELECT _revision_id, signoff_json FROM signoffs_history", (rs, rowNum) -> {
            JsonObject signoff = JSON.parse(rs.getString(2), JsonObject.class);
            return Map.entry(rs.getLong(1), signoff.has("feedbackRequesterIdentifier") + " " + signoff.get("feedbackRequesterIdentifier")
                    + " " + signoff.get("approvalRequesterIdentifier"));
        }).stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // A historical revision carries a requester only from the revision where its cycle's
        // request happened. Revision 1 comes before that point, while revisions 3 and 4 keep u1
        // and add u2.
        assertEquals("false null null", requesters.get(1L));
        assertEquals("true \"u1\" null", requesters.get(2L));
        assertEquals("true \"u1\" \"u2\"", requesters.get(3L));
        assertEquals("true \"u1\" \"u2\"", requesters.get(4L));
        assertEquals("false null null", requesters.get(5L));
        assertEquals("true \"w1\" null", requesters.get(6L));
        // Revision 7 opens cycle 1 and so carries none of cycle 0's w1. Revision 8 is the request
        // itself and gets w3.
        assertEquals("false null null", requesters.get(7L));
        assertEquals("true \"w3\" null", requesters.get(8L));
    }

    @Test
    void providedObjectsAreStoredUnderOneMigrationAction() throws Exception {
        migrate();

        // On an empty schema the provided objects give one blueprint, three role assignments,
        // eleven versions with active traces and one custom page.
        assertEquals(List.of("{\"id\": \"bp.system.daltetra_retrievable_knowledge\"}"), db.jsons("blueprints", "blueprint_json", "blueprint_id"));
        assertEquals(List.of(
                "{\"blueprintId\": \"bp.system.daltetra_retrievable_knowledge\"}",
                "{\"blueprintId\": \"bp.system.daltetra_saved_model_version\", \"inheritBlueprintIds\": [\"bp.system.daltetra_project\"], \"inheritArtifactFieldIds\": [\"daltetra_project\"]}",
                "{\"blueprintId\": \"bp.system.govern_model_version\", \"inheritBlueprintIds\": [\"bp.system.govern_project\"]}"),
                db.jsons("blueprint_role_assignments", "blueprint_role_assignments_json", "blueprint_role_assignments_blueprint_id"));
        // Only the row count matters here, so ordering by the first column is enough.
        assertEquals(11, db.jsons("blueprint_versions", "blueprint_version_json", "1").size());
        assertEquals(List.of("ACTIVE"), db.jdbcTemplate.queryForList(
                "SELECT DISTINCT blueprint_version_trace_json->>'status' FROM blueprint_version_traces", String.class));
        assertEquals(11, db.jsons("blueprint_version_traces", "blueprint_version_trace_json", "1").size());
        assertEquals(List.of("{\"id\": \"cp.system.gen-ai-registry\"}"), db.jsons("custom_pages", "custom_page_json", "1"));
        // No permissions existed before the migration, so none are copied.
        assertEquals(0, db.jsons("blueprint_permissions", "blueprint_permissions_json", "1").size());

        // Exactly one history action is expected; one() fails if the query returns more rows.
        JsonObject action = one("SELECT history_action_json::text FROM history_actions");
        assertEquals("INTERNAL_MIGRATION", action.get("type").getAsString());
        // Unions every history table, tagging each row with its table name, and then counts per
        // table the revisions whose actionId equals the action's id.
        String historySql = Arrays.stream(HISTORY_TABLES)
                .map(table -> "SELECT '" + table + "' AS t, _revision_json FROM " + table).collect(Collectors.joining(" UNION ALL "));
        // Each provided object yields one revision under the action: 1 + 11 + 11 + 3 + 1, with no
        // permission or configuration revision.
        assertEquals(Map.of("blueprints_history", 1L, "blueprint_versions_history", 11L, "blueprint_version_traces_history", 11L,
                        "blueprint_role_assignments_history", 3L, "custom_pages_history", 1L),
                db.jdbcTemplate.query("SELECT t, count(*) FROM (" + historySql + ") h WHERE (_revision_json->>'actionId')::bigint = ? GROUP BY t",
                        (rs, rowNum) -> Map.entry(rs.getString(1), rs.getLong(2)), action.get("id").getAsLong())
                        .stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    @Test
    void savedModelPermissionsAreCopiedToRetrievableKnowledge() throws Exception {
        // The saved-model permission set is the source. The migration adds the same role
        // permissions under the retrievable knowledge blueprint.
        db.insert("blueprint_permissions", "blueprint_permissions_json",
                "{\"blueprintId\": \"bp.system.daltetra_saved_model\", \"rolePermissions\": {\"reviewer\": {\"read\": true}}}");

        migrate();

        assertEquals("{\"blueprintId\": \"bp.system.daltetra_retrievable_knowledge\", \"rolePermissions\": {\"reviewer\": {\"read\": true}}}",
                db.jdbcTemplate.queryForObject("SELECT blueprint_permissions_json::text FROM blueprint_permissions " +
                        "WHERE blueprint_permissions_blueprint_id = 'bp.system.daltetra_retrievable_knowledge'", String.class));
    }

    @Test
    void governModelVersionsNamingTheGovernedModelAllowGovernProjects() throws Exception {
        // bv.custom still labels the field Governed model and allows only govern models. The old
        // label appears both in the field definition and in a card-reference view component.
        db.insert("blueprint_versions", "blueprint_version_json", """
                {"id": {"blueprintId": "bp.system.govern_model_version", "versionId": "bv.custom"},
                 "fieldDefinitions": {"govern_model": {"label": "Governed model", "allowedBlueprints": ["bp.system.govern_model"]}},
                 "uiDefinition": {"views": {"main": {"viewComponent": {"type": "container", "layout": {"viewComponents": [
                     {"type": "card-reference-field", "fieldId": "govern_model", "label": "Governed model"},
                     {"type": "text-field", "fieldId": "govern_model", "label": "Governed model"}]}}}}}}""");
        // bv.done already has the new label and the govern project blueprint, so it is expected to
        // stay as it is.
        db.insert("blueprint_versions", "blueprint_version_json", """
                {"id": {"blueprintId": "bp.system.govern_model_version", "versionId": "bv.done"},
                 "fieldDefinitions": {"govern_model": {"label": "Governed parent item", "allowedBlueprints": ["bp.system.govern_project"]}}}""");

        migrate();

        JsonObject custom = one("SELECT blueprint_version_json::text FROM blueprint_versions WHERE blueprint_version_version_id = 'bv.custom'");
        JsonObject field = custom.getAsJsonObject("fieldDefinitions").getAsJsonObject("govern_model");
        assertEquals("Governed parent item", field.get("label").getAsString());
        // The govern project blueprint is appended after the existing allowed blueprint rather
        // than replacing it.
        assertEquals("[\"bp.system.govern_model\",\"bp.system.govern_project\"]", field.get("allowedBlueprints").toString());
        JsonArray viewComponents = custom.getAsJsonObject("uiDefinition").getAsJsonObject("views").getAsJsonObject("main")
                .getAsJsonObject("viewComponent").getAsJsonObject("layout").getAsJsonArray("viewComponents");
        assertEquals("Governed parent item", viewComponents.get(0).getAsJsonObject().get("label").getAsString());
        // Only the card-reference component is relabelled; the text-field component over the same
        // field keeps its old label.
        assertEquals("Governed model", viewComponents.get(1).getAsJsonObject().get("label").getAsString());
        // The default version comes from the provided objects; the unchanged bv.done is not rewritten.
        assertEquals(List.of("bv.custom", "bv.system.default"), db.jdbcTemplate.queryForList("SELECT blueprint_version_json#>>'{id,versionId}' " +
                "FROM blueprint_versions_history WHERE blueprint_version_json#>>'{id,blueprintId}' = 'bp.system.govern_model_version' ORDER BY 1", String.class));
    }

    @Test
    void genAiRegistryPageIsOrderedAfterTheModelRegistry() throws Exception {
        // In this page order the model registry page sits between a and b.
        db.insert("govern_configuration", "configuration_item_json",
                "{\"type\": \"custom-page-order\", \"customPageIds\": [\"a\", \"cp.system.model-registry\", \"b\"]}");
        migrate();
        // The new page is placed directly after the model registry page.
        assertEquals(List.of("{\"type\": \"custom-page-order\", \"customPageIds\": [\"a\", \"cp.system.model-registry\", \"cp.system.gen-ai-registry\", \"b\"]}"),
                db.jsons("govern_configuration", "configuration_item_json", "1"));

        // A second fresh database checks an order that has no model registry page.
        db.close();
        db = new GovernTestDatabase();
        db.insert("govern_configuration", "configuration_item_json", "{\"type\": \"custom-page-order\", \"customPageIds\": [\"a\", \"b\"]}");
        migrate();
        // With no model registry page in the order, the new page goes to the end.
        assertEquals(List.of("{\"type\": \"custom-page-order\", \"customPageIds\": [\"a\", \"b\", \"cp.system.gen-ai-registry\"]}"),
                db.jsons("govern_configuration", "configuration_item_json", "1"));
    }
}
