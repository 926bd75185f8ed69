/*
 * Loads JSON documents from files, stamps them with the caller's blueprint, version or
 * configuration ids, and writes them with PostgreSQL INSERT ... ON CONFLICT DO UPDATE statements,
 * without writing revision rows. Each public upsert pairs a private loader with a write. The
 * loader reads the whole file as UTF-8 and parses it through loadJsonFromFile or loadRoles. The
 * write goes through runUpsert, which binds the serialized JSON to both the insert and the update
 * placeholder. migrateObjects works on its own: it streams every JSON value of a table, transforms
 * each with a caller function and writes the results back in batches of BATCH_SIZE.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Iterators;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utilities to upsert entities during migrations, without writing any revision tables.
 */
@Deprecated
public class MigrationEntitiesUtilsBetweenV0AndV10999 {

    /**
     * Caps the rows per partition in migrateObjects and is also the JDBC batch size given to
     * batchUpdate, so each partition is sent as one batch.
     */
    @Deprecated
    private static final int BATCH_SIZE = 100;

    @Deprecated
    public static void upsertBlueprint(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
        // The same serialized JSON fills both placeholders: the first for the new row, the second
        // for the DO UPDATE branch taken when the insert conflicts on blueprint_id.
        final String upsert = "INSERT INTO blueprints(blueprint_json) VALUES(?::jsonb) ON CONFLICT (blueprint_id) DO UPDATE SET blueprint_json=(?::jsonb)";

        JsonObject obj = loadBlueprint(file, blueprintId);
        runUpsert(jdbcTemplate, upsert, obj);
    }

    @Deprecated
    private static JsonObject loadBlueprint(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // Overwrites any "id" already in the file, so the stored document carries the caller's
        // blueprintId whatever the file holds.
        obj.addProperty("id", blueprintId);
        return obj;
    }

    @Deprecated
    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId) throws IOException {
        JsonObject json = loadBlueprintVersion(file, blueprintId, versionId);

        final String upsertBPV = "INSERT INTO blueprint_versions(blueprint_version_json) VALUES(?::jsonb) ON CONFLICT (blueprint_version_blueprint_id,blueprint_version_version_id) DO UPDATE SET blueprint_version_json=(?::jsonb)";

        // The version is written before its trace, so an exception while writing the version
        // leaves no trace written by this call.
        runUpsert(jdbcTemplate, upsertBPV, json);

        // The trace reuses the composite id object built by loadBlueprintVersion; for blueprintId
        // "b1" and versionId "v1" its blueprintVersionId is {"blueprintId":"b1","versionId":"v1"},
        // with status ACTIVE and originVersionId passed as null.
        JsonObject jsonTrace = new JSON.JsonBuilder().kv("blueprintVersionId", json.getAsJsonObject("id")).kv("status", "ACTIVE").kv("originVersionId", null).get();

        final String upsertTrace = "INSERT INTO blueprint_version_traces(blueprint_version_trace_json) VALUES(?::jsonb) "
                                   + "ON CONFLICT(blueprint_version_trace_blueprint_id, blueprint_version_trace_version_id) DO UPDATE SET blueprint_version_trace_json=(?::jsonb)";

        runUpsert(jdbcTemplate, upsertTrace, jsonTrace);
    }

    @Deprecated
    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);

        // Replaces "id" with an object rather than a string, matching the two-column conflict
        // target used for blueprint versions.
        obj.add("id", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());

        return obj;
    }

    @Deprecated
    public static void upsertBlueprintRoleAssignments(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
        JsonObject json = loadBlueprintRoleAssignments(file, blueprintId);

        final String upsert = "INSERT INTO blueprint_role_assignments(blueprint_role_assignments_json) VALUES(?::jsonb) "
                              + "ON CONFLICT (blueprint_role_assignments_blueprint_id) DO UPDATE SET blueprint_role_assignments_json=(?::jsonb)";

        runUpsert(jdbcTemplate, upsert, json);
    }

    @Deprecated
    private static JsonObject loadBlueprintRoleAssignments(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // Sets blueprintId at the top level instead of "id", leaving any "id" in the file
        // untouched.
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    @Deprecated
    public static void upsertBlueprintPermissions(JdbcTemplate jdbcTemplate, File file, String blueprintId) throws IOException {
        JsonObject json = loadBlueprintRolePermissions(file, blueprintId);

        final String upsert = "INSERT INTO blueprint_permissions(blueprint_permissions_json) VALUES(?::jsonb) "
                              + "ON CONFLICT (blueprint_permissions_blueprint_id) DO UPDATE SET blueprint_permissions_json=(?::jsonb)";

        runUpsert(jdbcTemplate, upsert, json);
    }

    @Deprecated
    private static JsonObject loadBlueprintRolePermissions(File file, String blueprintId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        obj.addProperty("blueprintId", blueprintId);
        return obj;
    }

    @Deprecated
    public static void upsertBlueprintVersionSignoffConfigurations(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId) throws IOException {
        JsonObject json = loadBlueprintVersionSignoffConfigurations(file, blueprintId, versionId);

        final String upsert = "INSERT INTO blueprint_version_signoff_configurations(blueprint_version_signoff_configurations_json) VALUES(?::jsonb) "
                              + "ON CONFLICT (blueprint_version_signoff_configurations_blueprint_id, blueprint_version_signoff_configurations_version_id) "
                              + "DO UPDATE SET blueprint_version_signoff_configurations_json=(?::jsonb)";

        runUpsert(jdbcTemplate, upsert, json);
    }

    @Deprecated
    private static JsonObject loadBlueprintVersionSignoffConfigurations(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // The composite id goes under blueprintVersionId here, so any "id" property from the file
        // is kept as is.
        obj.add("blueprintVersionId", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());
        return obj;
    }

    @Deprecated
    public static void upsertDefaultBlueprintPermissionsGovernConfiguration(JdbcTemplate jdbcTemplate, File file) throws IOException {
        JsonObject json = loadDefaultBlueprintPermissionsGovernConfiguration(file);

        final String upsert = "INSERT INTO govern_configuration(configuration_item_id, configuration_item_json) VALUES(?, ?::jsonb) "
                              + "ON CONFLICT (configuration_item_id) DO UPDATE SET configuration_item_json=(?::jsonb)";

        final String jsonString = JSON.json(json);

        // Three parameters: the fixed configuration_item_id, then the JSON for the insert and the
        // same JSON again for the DO UPDATE branch.
        jdbcTemplate.update(upsert, "default-blueprint-permissions", jsonString, jsonString);
    }

    @Deprecated
    private static JsonObject loadDefaultBlueprintPermissionsGovernConfiguration(File file) throws IOException {
        // Wraps the file's content unchanged under defaultBlueprintPermissions, next to a type
        // equal to the configuration_item_id bound by the caller.
        return new JSON.JsonBuilder()
                .kv("type", "default-blueprint-permissions")
                .kv("defaultBlueprintPermissions", loadJsonFromFile(file))
                .get();
    }

    @Deprecated
    public static void upsertRoles(JdbcTemplate jdbcTemplate, File file) throws IOException {
        final String upsert = "INSERT INTO roles(role_json) VALUES(?::jsonb) ON CONFLICT (role_id) DO UPDATE SET role_json=(?::jsonb)";

        List<JsonObject> objs = loadRoles(file);
        // One statement per role; an empty array writes nothing, and an exception stops the loop
        // after the earlier roles have already been sent.
        for (JsonObject json: objs) {
            runUpsert(jdbcTemplate, upsert, json);
        }
    }

    @Deprecated
    private static List<JsonObject> loadRoles(File file) throws IOException {
        // The file must hold a top-level JSON array of objects.
        return Arrays.asList(JSON.parse(readFile(file), JsonObject[].class));
    }

    @Deprecated
    private static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    @Deprecated
    private static String readFile(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Deprecated
    private static void runUpsert(JdbcTemplate jdbcTemplate, String upsert, JsonObject json) {
        final String jsonString = JSON.json(json);
        // Both placeholders of every upsert statement receive this one string.
        jdbcTemplate.update(upsert, jsonString, jsonString);
    }

    /**
     * Check that SQL injection is not possible prior to calling this method.
     */
    @Deprecated
    public static void migrateObjects(
            JdbcTemplate jdbcTemplate,
            String table, String idExpr, String jsonColumn,
            Function<JsonObject, JsonObject> objectModifier,
            Function<JsonObject, String> idGetterAfterModification) throws IOException {
        // Table and column names are formatted straight into the SQL, so they must come from
        // calling code and never from data; FOR UPDATE asks PostgreSQL to lock each selected row.
        String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);

        String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s = (?)", table, jsonColumn, idExpr);

        // queryForStream keeps its result cursor open until the stream is closed, which the
        // try-with-resources ensures even when a batch throws.
        try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(
                sqlSelectAll,
                (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))
        ) {
            // objectModifier runs lazily as the iterator is consumed, so rows are transformed one
            // partition at a time rather than all up front.
            Iterator<JsonObject> selectIterator = selectStream
                    .map(objectModifier)
                    .iterator();

            // Example: 250 rows give partitions of 100, 100 and 50, hence three batchUpdate calls.
            Iterators.partition(selectIterator, BATCH_SIZE).forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(
                    sqlUpdate,
                    listToUpdate,
                    BATCH_SIZE,
                    (ps, toUpdate) -> {
                        ps.setString(1, JSON.json(toUpdate));
                        // The id is read from the modified object, so objectModifier must keep the
                        // value that idExpr compares against, or the UPDATE matches no row.
                        ps.setString(2, idGetterAfterModification.apply(toUpdate));
                    }
            ));

        } catch (org.springframework.dao.DataAccessException e) {
            // Every DataAccessException is rethrown with this connection message, whatever its
            // cause.
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

}
