/*
 * Writes migration data into the blueprint, role and configuration tables and records each write
 * as a revision in the matching *_history table. A caller first gets an action id from
 * createMigrationAction, then passes it with a timestamp to each upsert, so all revisions of one
 * migration point to one history_actions row. Most upserts go through genericUpsert, which uses
 * entityExists to check whether a row matches a WHERE condition and then updates or inserts. It
 * then inserts a history row built by buildRevisionObject, with operation UPDATE or ADD. File
 * loaders read UTF-8 JSON and stamp caller ids into it; migrateObjects streams a whole table
 * through a caller function and writes the results back in batches.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Iterators;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utilities in charge of upserting entities of the DB to add default values, such as entity revisions (*_history tables)
 */
@Deprecated
public class MigrationEntitiesUtilsBetweenV11000AndV12199 {

    /**
     * Used by migrateObjects both to split rows into lists and as the JDBC batch size, so each
     * list goes out as one batch.
     */
    @Deprecated
    private static final int BATCH_SIZE = 100;

    @Deprecated
    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        // The id is taken from history_actions_seq before the insert, so it can be embedded in the
        // stored JSON and also returned.
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);
        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", "INTERNAL_MIGRATION")
                .kv("timestamp", timestampMS)
                .get();
        jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)", JSON.json(jsonAction));
        // Callers pass this id as actionId to the upserts below, and every revision they write
        // carries it.
        return actionId;
    }

    @Deprecated
    public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // blueprintId is both stamped into the JSON and bound to the WHERE condition, so the
        // existence check and the stored document use the same key.
        genericUpsert(jdbcTemplate, actionId, "blueprints", "blueprint_json",
                JSON.json(loadBlueprint(file, blueprintId)), "blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprints_history", "BLUEPRINT", migrationTSMilli);
    }

    @Deprecated
    private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.addProperty("id", blueprintId);
        return obj;
    }

    @Deprecated
    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);
        genericUpsert(jdbcTemplate, actionId, "blueprint_versions", "blueprint_version_json", JSON.json(bpv),
                "blueprint_version_blueprint_id=? and blueprint_version_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history", "BLUEPRINT_VERSION", migrationTSMilli);

        // Uses the composite id object that loadBlueprintVersion placed under "id"; the trace is
        // written after the version and gets its own revision.
        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
                .kv("status", "ACTIVE")
                .kv("originVersionId", null).get();

        upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
    }

    @Deprecated
    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.add("id", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());
        return obj;
    }

    @Deprecated
    private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate, JsonObject jsonTrace, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        // Keyed by the same blueprint and version ids as the version row itself.
        genericUpsert(jdbcTemplate, actionId, "blueprint_version_traces", "blueprint_version_trace_json", JSON.json(jsonTrace),
                "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history", "BLUEPRINT_VERSION_TRACE", migrationTSMilli);
    }

    @Deprecated
    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId, "blueprint_role_assignments",
                "blueprint_role_assignments_json", JSON.json(loadBlueprintRoleAssignments(file, blueprintId)),
                "blueprint_role_assignments_blueprint_id=?", Collections.singletonList(blueprintId),
                "blueprint_role_assignments_history", "BLUEPRINT_ROLE_ASSIGNMENTS", migrationTSMilli);
    }

    @Deprecated
    private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    @Deprecated
    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, JsonObject obj, String blueprintId, long actionId, long migrationTSMilli) throws IOException {
        // Stamps blueprintId into the caller's object in place, so the caller sees the added
        // property after this call.
        genericUpsert(jdbcTemplate, actionId, "blueprint_permissions", "blueprint_permissions_json",
                JSON.json(addBlueprintIdToBlueprintRolePermissions(obj, blueprintId)), "blueprint_permissions_blueprint_id=?",
                Collections.singletonList(blueprintId), "blueprint_permissions_history", "BLUEPRINT_PERMISSIONS", migrationTSMilli);
    }

    @Deprecated
    private static JsonObject addBlueprintIdToBlueprintRolePermissions(JsonObject obj, String blueprintId) throws IOException {
        // Mutates and returns the same object; no copy is made.
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    @Deprecated
    public static JsonObject loadBlueprintPermissionsAndRemovePermissionsForDeletedRoles(File file, Set<String> existingRoles) throws IOException {
        JsonObject defaultBlueprintRolePermissions = loadJsonFromFile(file);

        // We only want to migrate default blueprint permissions information when they refer to existing roles. Thus, we remove deleted roles.
        JsonObject blueprintPermissionsToUpsert = defaultBlueprintRolePermissions.deepCopy();
        // Keys are removed from the deep copy while the original's key set is iterated, so the set
        // being iterated is never modified. Example: rolePermissions holding admin and legacy with
        // existingRoles {admin} returns a copy holding only admin.
        if (defaultBlueprintRolePermissions.has("rolePermissions") && defaultBlueprintRolePermissions.get("rolePermissions").isJsonObject()) {
            Set<String> defaultRoles = defaultBlueprintRolePermissions.getAsJsonObject("rolePermissions").keySet();
            for (String defaultRole : defaultRoles) {
                if (!existingRoles.contains(defaultRole)) {
                    blueprintPermissionsToUpsert.getAsJsonObject("rolePermissions").remove(defaultRole);
                }
            }
            return blueprintPermissionsToUpsert;
        } else {
            // Without a rolePermissions object there is nothing to filter, so the loaded document
            // is returned unchanged.
            return defaultBlueprintRolePermissions;
        }
    }

    @Deprecated
    public static void upsertBlueprintVersionSignoffConfigurations(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(jdbcTemplate, actionId, "blueprint_version_signoff_configurations",
                "blueprint_version_signoff_configurations_json", JSON.json(loadBlueprintVersionSignoffConfigurations(file, blueprintId, versionId)),
                "blueprint_version_signoff_configurations_blueprint_id=? AND blueprint_version_signoff_configurations_version_id=?", Arrays.asList(blueprintId, versionId),
                "blueprint_version_signoff_configurations_history", "BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS", migrationTSMilli);
    }

    @Deprecated
    private static JsonObject loadBlueprintVersionSignoffConfigurations(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.add("blueprintVersionId", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());
        return obj;
    }

    @Deprecated
    public static void upsertDefaultBlueprintPermissionsGovernConfiguration(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        JsonObject configuration = loadDefaultBlueprintPermissionsGovernConfiguration(file);

        // Type of the configuration item
        String confId = configuration.get("type").getAsString();

        // confId is default-blueprint-permissions, the type the loader sets.
        String jsonConfiguration = JSON.json(configuration);
        String revisionType;
        // Same check-then-write as genericUpsert, but the INSERT writes only the JSON column while
        // the UPDATE matches on configuration_item_id equal to confId.
        if (entityExists(jdbcTemplate, "SELECT 1 FROM govern_configuration WHERE configuration_item_id=?", confId)) {
            jdbcTemplate.update("UPDATE govern_configuration SET configuration_item_json=(?::jsonb) WHERE configuration_item_id=?", jsonConfiguration, confId);
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update("INSERT INTO govern_configuration(configuration_item_json) VALUES(?::jsonb)", jsonConfiguration);
            revisionType = "ADD";
        }
        // A history row is added whichever branch ran, holding the revision JSON and the
        // configuration as written.
        jdbcTemplate.update("INSERT INTO govern_configuration_history(_revision_json, configuration_item_json) VALUES(?::jsonb, ?::jsonb)",
                buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli), jsonConfiguration);
    }

    @Deprecated
    private static JsonObject loadDefaultBlueprintPermissionsGovernConfiguration(File file) throws IOException {
        return new JSON.JsonBuilder()
                .kv("type", "default-blueprint-permissions")
                .kv("defaultBlueprintPermissions", loadJsonFromFile(file))
                .get();
    }

    @Deprecated
    public static void upsertRoles(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        for (JsonObject roleJson: loadRoles(file)) {
            // A role without an "id" property throws here, after the roles before it have already
            // been written.
            String roleId = roleJson.get("id").getAsString();
            genericUpsert(jdbcTemplate, actionId, "roles", "role_json", JSON.json(roleJson),
                    "role_id=?", Collections.singletonList(roleId), "roles_history", "ROLE", migrationTSMilli);
        }
    }

    @Deprecated
    private static List<JsonObject> loadRoles(File file) throws IOException {
        // Expects a top-level JSON array of role objects.
        return Arrays.asList(JSON.parse(readFile(file), JsonObject[].class));
    }

    @Deprecated
    private static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    @Deprecated
    private static String readFile(File file) throws IOException {
        // Reads the whole file into memory as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }



    // --------------------------- REVISIONS -------------------------

    @Deprecated
    private static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
        // Each revision takes its own id from history_revisions_seq, so one migration action
        // yields many revision ids.
        Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);

        JsonObject revisionObject = new JSON.JsonBuilder()
                .kv("id", revisionId)
                .kv("actionId", actionId)
                .kv("user", null)
                .kv("timestamp", migrationTSMilli)
                .kv("operation", revisionType)
                .kv("entityType", entityType)
                .get();

        // Returned as a string because it is bound directly to a ?::jsonb placeholder.
        return JSON.json(revisionObject);
    }

    @Deprecated
    private static void genericUpsert(JdbcTemplate jdbcTemplate, long actionId, String table, String jsonCol, String jsonStr,
                                      String cond, List<Object> condArgs,
                                      String historyTable, String entityType, long migrationTSMilli) {
        String revisionType;
        // Table and condition are formatted into the SQL and only condArgs are bound, so cond must
        // hold one ? per element of condArgs.
        if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
            // jsonStr goes first because the SET placeholder precedes those in cond. Example: role
            // "admin" gives UPDATE roles SET role_json=(?::jsonb) WHERE role_id=? with arguments
            // [json, "admin"].
            ArrayList<Object> args = new ArrayList<>();
            args.add(jsonStr);
            args.addAll(condArgs);
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else {
            // Only the JSON column is given a value; cond and condArgs are not used on this
            // branch.
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }
        // The history row stores the same JSON as the entity row, plus a revision whose operation
        // records which branch ran.
        jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli),
                jsonStr);
    }

    @Deprecated
    private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        // Any returned row counts as existing: zero rows give false, and one or several matches
        // give true.
        final List<?> exists = jdbcTemplate.queryForList(sql, Integer.class, args);
        return CollectionUtils.isNotEmpty(exists);
    }


    // --------------------------- GENERAL DB ACCESS -------------------------

    /**
     * Check that SQL injection is not possible prior to calling this method.
     */
    @Deprecated
    public static void migrateObjects(
            JdbcTemplate jdbcTemplate,
            String table, String idExpr, String jsonColumn,
            Function<JsonObject, JsonObject> objectModifier,
            Function<JsonObject, String> idGetterAfterModification) throws IOException {
        // Names are formatted into the SQL as given; FOR UPDATE asks PostgreSQL to lock each
        // selected row.
        String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);

        String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s = (?)", table, jsonColumn, idExpr);

        // The stream holds an open cursor until closed, which try-with-resources ensures on
        // success and on failure.
        try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(
                sqlSelectAll,
                (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))
        ) {
            Iterator<JsonObject> selectIterator = selectStream
                    .map(objectModifier)
                    .iterator();

            // Rows are modified lazily as partitions are pulled; 250 rows give batches of 100, 100
            // and 50.
            Iterators.partition(selectIterator, BATCH_SIZE).forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(
                    sqlUpdate,
                    listToUpdate,
                    BATCH_SIZE,
                    (ps, toUpdate) -> {
                        ps.setString(1, JSON.json(toUpdate));
                        // The id is taken after modification, so objectModifier must keep the
                        // value idExpr compares against, or no row is updated.
                        ps.setString(2, idGetterAfterModification.apply(toUpdate));
                    }
            ));

        } catch (org.springframework.dao.DataAccessException e) {
            // Any DataAccessException is wrapped with this message, not only connection failures.
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

}
