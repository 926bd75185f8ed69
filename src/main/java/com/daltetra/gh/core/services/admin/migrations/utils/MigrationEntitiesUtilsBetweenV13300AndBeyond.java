/*
 * Writes JSON entities into the database during a migration and records each write in a history
 * table. A migration first calls createMigrationAction to get an action id, then passes that id
 * with one migration timestamp to each upsert, so all history revisions of that run point to the
 * same action. Each upsert forces the entity's key fields into the JSON, then hands the table,
 * JSON column, WHERE condition and its arguments to genericUpsert, which picks UPDATE or INSERT
 * and writes the revision. streamObjects reads rows back as JSON objects.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Generic methods called by migrations from V13300 on. Each write records a history row under the
 * migration action.
 */
public class MigrationEntitiesUtilsBetweenV13300AndBeyond {

    /**
     * Creates a new INTERNAL_MIGRATION action in 'history_actions', and returns its ID.
     */
    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        // The id is drawn from the sequence before the insert because it must also be written
        // inside the action's JSON.
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);
        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", "INTERNAL_MIGRATION")
                .kv("timestamp", timestampMS)
                .get();
        jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)", JSON.json(jsonAction));
        return actionId;
    }

    /**
     * The blueprint's id is the given one, whatever the file says.
     */
    public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        JsonObject blueprint = loadJsonFromFile(file);
        // Overwriting "id" keeps the stored JSON in line with the blueprint_id condition below,
        // e.g. a file saying "X" loaded as blueprint "B" is stored and matched as "B".
        blueprint.addProperty("id", blueprintId);
        genericUpsert(jdbcTemplate, actionId, "blueprints", "blueprint_json", JSON.json(blueprint),
                "blueprint_id=?", Collections.singletonList(blueprintId), "blueprints_history", "BLUEPRINT", migrationTSMilli);
    }

    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // Reads the file and hands the parsed object to the JsonObject overload.
        upsertBlueprintRoleAssignments(jdbcTemplate, loadJsonFromFile(file), blueprintId, actionId, migrationTSMilli);
    }

    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, JsonObject roleAssignments, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // addProperty adds or replaces blueprintId in the caller's own object, so the passed JSON
        // is changed in place.
        roleAssignments.addProperty("blueprintId", blueprintId);
        genericUpsert(jdbcTemplate, actionId, "blueprint_role_assignments", "blueprint_role_assignments_json", JSON.json(roleAssignments),
                "blueprint_role_assignments_blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprint_role_assignments_history", "BLUEPRINT_ROLE_ASSIGNMENTS", migrationTSMilli);
    }

    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, JsonObject permissions, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // As with role assignments, blueprintId is written into the caller's object before it is
        // stored.
        permissions.addProperty("blueprintId", blueprintId);
        genericUpsert(jdbcTemplate, actionId, "blueprint_permissions", "blueprint_permissions_json", JSON.json(permissions),
                "blueprint_permissions_blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprint_permissions_history", "BLUEPRINT_PERMISSIONS", migrationTSMilli);
    }

    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        // Reads the file and hands the parsed object to the JsonObject overload.
        upsertBlueprintVersion(jdbcTemplate, loadJsonFromFile(file), blueprintId, versionId, actionId, migrationTSMilli);
    }

    /**
     * The version's id is set from the given ids, and the version gets an ACTIVE trace with no
     * origin version, both under the same action.
     */
    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, JsonObject bpv, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        // The composite id is built once and used both as the version's "id" and as the trace's
        // blueprintVersionId, e.g. blueprintId "B" and versionId "v1" give an object with those
        // two keys.
        JsonObject blueprintVersionId = new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get();
        // add replaces any "id" already in bpv, and bpv is the caller's object.
        bpv.add("id", blueprintVersionId);
        genericUpsert(jdbcTemplate, actionId, "blueprint_versions", "blueprint_version_json", JSON.json(bpv),
                "blueprint_version_blueprint_id=? and blueprint_version_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history", "BLUEPRINT_VERSION", migrationTSMilli);

        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", blueprintVersionId)
                .kv("status", "ACTIVE")
                .kv("originVersionId", null)
                .get();
        // The trace is upserted even when the version already existed, so a rerun resets its
        // status to ACTIVE and its origin to null, with a second revision under the same action.
        genericUpsert(jdbcTemplate, actionId, "blueprint_version_traces", "blueprint_version_trace_json", JSON.json(jsonTrace),
                "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history", "BLUEPRINT_VERSION_TRACE", migrationTSMilli);
    }

    /**
     * The page is known by the "id" in the file.
     */
    public static void upsertCustomPage(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        JsonObject customPage = loadJsonFromFile(file);
        // The key comes from the file's own "id"; a file without it throws a NullPointerException
        // before anything is written.
        genericUpsert(jdbcTemplate, actionId, "custom_pages", "custom_page_json", JSON.json(customPage),
                "custom_page_id=?", Collections.singletonList(customPage.get("id").getAsString()),
                "custom_pages_history", "CUSTOM_PAGE", migrationTSMilli);
    }

    /**
     * The configuration item is known by its "type".
     */
    public static void upsertGovernConfiguration(JdbcTemplate jdbcTemplate, JsonObject configuration, long actionId, long migrationTSMilli) throws IOException {
        // The "type" value is matched against configuration_item_id; a configuration without
        // "type" throws before any write.
        genericUpsert(jdbcTemplate, actionId, "govern_configuration", "configuration_item_json", JSON.json(configuration),
                "configuration_item_id=?", Collections.singletonList(configuration.get("type").getAsString()),
                "govern_configuration_history", "GOVERN_CONFIGURATION", migrationTSMilli);
    }

    /**
     * The stream holds an open result set, so the caller must close it. A null condition selects
     * all rows.
     */
    public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate, String table, String jsonColumn, @Nullable String whereCond) throws IOException {
        // Table, column and condition are formatted into the SQL text rather than bound, so the
        // condition must be complete SQL; null gives "SELECT col FROM t WHERE 1=1".
        String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));
        try {
            // Rows are parsed as the stream is consumed, so a parse failure shows up while
            // iterating, not inside this try block.
            return jdbcTemplate.queryForStream(sqlSelectAll, (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class));
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    private static JsonObject loadJsonFromFile(File file) throws IOException {
        // Reads the whole file as UTF-8 text; its content must be a JSON object.
        return JSON.parse(Files.readString(file.toPath()), JsonObject.class);
    }

    /**
     * Updates the matching row, or inserts the JSON alone when there is none, then records an
     * UPDATE or ADD revision with a copy of the JSON in the history table.
     */
    private static void genericUpsert(JdbcTemplate jdbcTemplate, long actionId, String table, String jsonCol, String jsonStr,
                                      String cond, List<Object> condArgs, String historyTable, String entityType, long migrationTSMilli) {
        String revisionType;
        // A SELECT 1 probe with the same condition and arguments decides the branch; only whether
        // any row matched matters, not how many.
        if (CollectionUtils.isNotEmpty(jdbcTemplate.queryForList(String.format("SELECT 1 FROM %s WHERE %s", table, cond), Object.class, condArgs.toArray()))) {
            // The JSON goes first because its placeholder comes before the condition's in the
            // UPDATE text, e.g. condArgs [B, v1] give args [json, B, v1].
            List<Object> args = new ArrayList<>();
            args.add(jsonStr);
            args.addAll(condArgs);
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }
        // Each write takes its own revision id from history_revisions_seq, while actionId ties it
        // to the run's single action.
        Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
        JsonObject revisionObject = new JSON.JsonBuilder()
                .kv("id", revisionId)
                .kv("actionId", actionId)
                .kv("user", null)
                .kv("timestamp", migrationTSMilli)
                .kv("operation", revisionType)
                .kv("entityType", entityType)
                .get();
        // The history row keeps the revision metadata next to the same JSON string just written,
        // in a column named like the entity table's.
        jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                JSON.json(revisionObject), jsonStr);
    }
}
