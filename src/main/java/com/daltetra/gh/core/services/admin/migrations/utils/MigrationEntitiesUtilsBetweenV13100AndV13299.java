/*
 * Helpers for database migrations that rewrite JSON documents stored in jsonb columns through a
 * Spring JdbcTemplate. The two bulk methods stream rows locked with FOR UPDATE, pass each parsed
 * object through a caller's function and write the results back in batches of BATCH_SIZE. The
 * entity methods (blueprint versions, traces, artifacts, reference relationships) go through
 * genericUpsert or genericDelete, which change the main table and append a row to a matching
 * history table whose revision JSON refers to an action id. Callers therefore create an action
 * with createMigrationAction first, then pass its id and one timestamp to every entity call.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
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
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * @deprecated Generic methods called by migrations.
 */
@Deprecated
public class MigrationEntitiesUtilsBetweenV13100AndV13299 {

    /**
     * Rows per partition and per JDBC batch: with 250 matching rows the bulk methods send three
     * batches of 100, 100 and 50.
     */
    @Deprecated
    public static final int BATCH_SIZE = 100;

    /**
     * @deprecated : utility to apply a transformation to all objects in a table (stream + batched update)
     */
    @Deprecated
    public static void migrateObjectsStructure(
            JdbcTemplate jdbcTemplate,
            String table,
            String idExpr,
            String jsonColumn,
            @Nullable String whereExpr,
            Function<JsonObject, List<String>> idExprArgsGetterAfterModification,
            Function<JsonObject, JsonObject> objectModifier) throws IOException {

        // A null filter becomes the always-true 1=1, so the WHERE clause stays valid SQL and every
        // row of the table is selected.
        String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;

        // FOR UPDATE holds row locks until the surrounding transaction ends, so rows cannot change
        // between being read here and rewritten below.
        final String sqlSelectAll = String.format(
                "SELECT %s FROM %s WHERE %s FOR UPDATE",
                jsonColumn, table, builtWhereExpr);
        // The first placeholder takes the new JSON text; idExpr must hold one placeholder per
        // value returned by idExprArgsGetterAfterModification, e.g. "x_id = ?" for a single id
        // value.
        final String sqlUpdate = String.format(
                "UPDATE %s SET %s = (?)::jsonb WHERE %s",
                table, jsonColumn, idExpr);

        try {
            // queryForStream keeps the cursor open while rows are consumed; try-with-resources
            // closes the stream and its JDBC resources even if a batch fails.
            try (final Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(sqlSelectAll,
                    (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))) {
                // The modifier runs lazily, one row at a time as the iterator is drained, so the
                // table is never held in memory; ids are later read from the modified object, so
                // the modifier must keep whatever fields the id getter reads.
                final Iterator<JsonObject> selectIterator = selectStream.map(objectModifier).iterator();

                // Each partition is a list of up to BATCH_SIZE objects and is sent as exactly one
                // JDBC batch, since the batch size passed to batchUpdate is the same constant.
                Iterators.partition(selectIterator, BATCH_SIZE)
                        .forEachRemaining(listToUpdate -> jdbcTemplate.batchUpdate(sqlUpdate, listToUpdate, BATCH_SIZE,
                                (ps, toUpdate) -> {
                                    // Parameter 1 is the serialized modified object, cast to jsonb
                                    // by the statement.
                                    ps.setString(1, JSON.json(toUpdate));
                                    final List<String> idExprArgs = idExprArgsGetterAfterModification.apply(toUpdate);
                                    // Id values bind from position 2 onward in list order; two
                                    // values land at positions 2 and 3.
                                    for (int i = 0; i < idExprArgs.size(); ++i) {
                                        ps.setString(2 + i, idExprArgs.get(i));
                                    }
                                }));
            }
        } catch (DataAccessException e) {
            // Errors raised while opening the query, streaming or batch updating are all inside
            // this try and are rethrown as the checked IOException, keeping the cause.
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    /**
     * @deprecated : utility to apply a transformation to all objects in a history table (stream + batched update)
     */
    @Deprecated
    public static void migrateObjectsStructureHistory(
            JdbcTemplate jdbcTemplate,
            String historyTable,
            String jsonColumn,
            @Nullable String whereExpr,
            Function<JsonObject, JsonObject> objectModifier) throws IOException {

        // Same null default as migrateObjectsStructure: no filter means every history row.
        String builtWhereExpr = whereExpr == null ? "1=1" : whereExpr;
        // _revision_id is selected next to the JSON because history rows are rewritten by that key
        // rather than by a caller-supplied expression.
        final String sqlSelectAllHistory = String.format(
                "SELECT _revision_id, %s FROM %s WHERE %s FOR UPDATE",
                jsonColumn, historyTable, builtWhereExpr);
        final String sqlUpdateHistory = String.format(
                "UPDATE %s SET %s = (?)::jsonb WHERE _revision_id = (?)",
                historyTable, jsonColumn);

        try {
            try (final Stream<Pair<Long, JsonObject>> selectStream =
                         jdbcTemplate.queryForStream(sqlSelectAllHistory,
                                 (rs, rowNum) -> Pair.of(rs.getLong("_revision_id"), JSON.parse(rs.getString(jsonColumn), JsonObject.class))
                         )
            ) {
                // Pairing keeps each revision id attached to its modified object through the lazy
                // mapping and partitioning.
                final Iterator<Pair<Long, JsonObject>> selectIterator =
                        selectStream.map(p -> Pair.of(p.getLeft(), objectModifier.apply(p.getRight())))
                                .iterator();

                // Same batching as migrateObjectsStructure: one batchUpdate call per partition of
                // at most BATCH_SIZE pairs.
                Iterators.partition(selectIterator, BATCH_SIZE)
                        .forEachRemaining(listToUpdate ->
                                jdbcTemplate.batchUpdate(sqlUpdateHistory, listToUpdate, BATCH_SIZE,
                                        (ps, toUpdate) -> {
                                            // Parameter 1 is the modified JSON and parameter 2 the
                                            // unchanged revision id that selects the row.
                                            ps.setString(1, JSON.json(toUpdate.getRight()));
                                            ps.setLong(2, toUpdate.getLeft());
                                        }));
            }
        } catch (DataAccessException e) {
            // Any DataAccessException from the query or the batches becomes an IOException with
            // the original cause.
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    // -- Advanced methods (add/update/delete objects with history) --

    /**
     * @deprecated : creates a new action in 'history_actions', and returns its ID.
     * These ids are used in migrations to track operations.
     */
    @Deprecated
    public static Long createMigrationAction(
            JdbcTemplate jdbcTemplate,
            long timestampMS) throws IOException {
        // Every action created through this public entry point carries the fixed type
        // INTERNAL_MIGRATION; the returned id is the actionId expected by the entity methods.
        return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_MIGRATION", timestampMS);
    }

    /**
     * @deprecated : internal method to only be called from the other methods
     */
    @Deprecated
    private static Long createMigrationAction_Internal(
            JdbcTemplate jdbcTemplate,
            String migrationType,
            long timestampMS) throws IOException {

        // The id is drawn from the sequence before the insert so it can be embedded in the JSON,
        // since the row stores only the JSON document.
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);

        // No user is recorded; the timestamp is the caller's value, not the current time.
        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", migrationType)
                .kv("timestamp", timestampMS)
                .get();

        jdbcTemplate.update(
                "INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)",
                JSON.json(jsonAction));

        return actionId;
    }

    // -- Entity-specific methods --

    /**
     * @deprecated : loads a blueprint version from a JSON and upserts it in DB, including its history entry.
     * If the version already exists in the database (identified by blueprintId/versionId), it will be overwritten.
     */
    @Deprecated
    public static void upsertBlueprintVersion(JdbcTemplate jdbcTemplate, File file, String blueprintId, String versionId,
            long actionId, long migrationTSMilli) throws IOException {
        // The JSON comes from the file with its id replaced by the blueprint/version pair.
        JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);
        // Upserts by the two id columns; the argument list order must match the two placeholders
        // in the condition.
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_versions",
                "blueprint_version_json",
                JSON.json(bpv),
                "blueprint_version_blueprint_id=? and blueprint_version_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history",
                "BLUEPRINT_VERSION",
                migrationTSMilli);
        // The trace refers to the version through the same id object set by loadBlueprintVersion,
        // with status ACTIVE and no origin version.
        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
                .kv("status", "ACTIVE")
                .kv("originVersionId", null)
                .get();
        // Uses the same action id and timestamp, so the version and trace revisions are grouped
        // under one action.
        upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
    }

    /**
     * @deprecated : Generic upsert method: adds it to both main table and history table.
     */
    @Deprecated
    private static void genericUpsert(JdbcTemplate jdbcTemplate, long actionId,
            String table, String jsonCol, String jsonStr, String cond, List<Object> condArgs,
            String historyTable, String entityType, long migrationTSMilli) {

        // Set by the branch taken and written into the revision JSON as its operation.
        String revisionType;
        // An existing match selects UPDATE, otherwise INSERT; the same condition and arguments are
        // reused for the UPDATE.
        if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
            final ArrayList<Object> args = new ArrayList<>();
            args.add(jsonStr);
            // The JSON value goes first and the condition values after it, matching the
            // placeholder order of the UPDATE statement.
            args.addAll(condArgs);
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else {
            // Only the JSON column is written on insert.
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }

        // A history row is appended in both branches, holding the revision JSON from
        // buildRevisionObject and the new entity JSON.
        jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli), jsonStr);
    }

    /**
     * @deprecated : Generic delete method: removes it from the main table and adds a DELETE entry to the history table.
     */
    @Deprecated
    private static void genericDelete(JdbcTemplate jdbcTemplate, long actionId,
            String table, String jsonCol, String jsonStr, String cond, List<Object> condArgs,
            String historyTable, String entityType, long migrationTSMilli) {
        // Nothing is deleted and no history row is written when no row matches the condition.
        if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
            jdbcTemplate.update(String.format("DELETE FROM %s WHERE %s", table, cond), condArgs.toArray());
            // The history row keeps the deleted JSON so the DELETE revision still records what was
            // removed.
            jdbcTemplate.update(String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                    buildRevisionObject(jdbcTemplate, actionId, "DELETE", entityType, migrationTSMilli), jsonStr);
        }
    }

    @Deprecated
    public static String buildRevisionObject(JdbcTemplate jdbcTemplate, long actionId, String revisionType, String entityType, long migrationTSMilli) {
        // Each call consumes one sequence value, so every history row written by this class gets
        // its own revision id.
        Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);

        JsonObject revisionObject = new JSON.JsonBuilder()
                .kv("id", revisionId)
                .kv("actionId", actionId)
                .kv("user", null)
                .kv("timestamp", migrationTSMilli)
                .kv("operation", revisionType)
                .kv("entityType", entityType)
                .get();
        // Returned as text because callers bind it to a ?::jsonb placeholder.
        return JSON.json(revisionObject);
    }

    @Deprecated
    private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        // SELECT 1 makes the column value irrelevant; any returned row means the entity exists.
        final List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);
        return CollectionUtils.isNotEmpty(exists);
    }

    @Deprecated
    private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate, JsonObject jsonTrace, String blueprintId, String versionId,
            long actionId, long migrationTSMilli) throws IOException {
        genericUpsert(
                jdbcTemplate,
                actionId,
                "blueprint_version_traces",
                "blueprint_version_trace_json",
                JSON.json(jsonTrace),
                "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history",
                "BLUEPRINT_VERSION_TRACE",
                migrationTSMilli);
    }

    @Deprecated
    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        // Any id present in the file is overwritten by the composite blueprint/version object.
        JsonObject obj = loadJsonFromFile(file);
        obj.add("id", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());
        return obj;
    }

    @Deprecated
    private static JsonObject loadJsonFromFile(File file) throws IOException {
        return JSON.parse(readFile(file), JsonObject.class);
    }

    @Deprecated
    private static String readFile(File file) throws IOException {
        // The whole file is read into memory and decoded as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // -- Artifact-specific methods --

    /**
     * @deprecated : fix artifact JSON in database and history, using a caller-provided transformation
     */
    @Deprecated
    public static void fixArtifacts(IDBMigrationDAO dbMigrationDAO, String whereCondition, Function<JsonObject, JsonObject> artifactModifier, long actionId, long migrationTSMilli) throws IOException {
        // The stream is opened on this DAO's JdbcTemplate and the upserts use the same template.
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // A null whereCondition selects every artifact through streamObjects' 1=1 default;
        // try-with-resources closes the cursor after all upserts.
        try (final Stream<JsonObject> selectStream = streamObjects(jdbcTemplate, "artifacts", "artifact_json", whereCondition)) {
            selectStream.forEach(artifact ->
                    genericUpsert(
                            jdbcTemplate,
                            actionId,
                            "artifacts",
                            "artifact_json",
                            JSON.json(artifactModifier.apply(artifact)),
                            "artifact_id=?",
                            Collections.singletonList(artifact.get("id").getAsString()),
                            "artifacts_history",
                            "ARTIFACT",
                            migrationTSMilli
                    )
            );
        }
    }

    /**
     * @deprecated : deletes the reference relationships of the given field for the artifacts of the given
     * blueprint version, and records their deletion in the history table.
     */
    @Deprecated
    public static void fixArtifactsDeleteReferences(IDBMigrationDAO dbMigrationDAO, String blueprintId, String versionId, String fieldId,
            long actionId, long migrationTSMilli) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        // Streams only relationships on the given field whose source artifact belongs to the given
        // blueprint version.
        try (final Stream<JsonObject> selectStream = streamReferenceRelationships(jdbcTemplate, blueprintId, versionId, fieldId)) {
            selectStream.forEach(relationship -> {
                // The condition matches source, target and the exact stored JSON, so only this
                // relationship is removed, not others between the same two artifacts; the JSON is
                // bound both as the history value and as the third condition value.
                genericDelete(
                        jdbcTemplate,
                        actionId,
                        "reference_relationships",
                        "reference_relationship_json",
                        JSON.json(relationship),
                        "reference_relationships.reference_relationship_json #>> '{artifactIdFrom}' = ? AND reference_relationships.reference_relationship_json #>> '{artifactIdTo}' = ? AND reference_relationships.reference_relationship_json = ?::jsonb",
                        Arrays.asList(
                                relationship.get("artifactIdFrom").getAsString(),
                                relationship.get("artifactIdTo").getAsString(),
                                JSON.json(relationship)),
                        "reference_relationships_history",
                        "REFERENCE_RELATIONSHIP",
                        migrationTSMilli
                );
            });
        }
    }

    // -- Generic query methods (streams) --

    @Deprecated
    public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate, String table, String jsonColumn, @Nullable String whereCond) throws IOException {
        // A null condition becomes 1=1, as in the bulk methods.
        final String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));
        try {
            // The caller owns the returned stream and must close it to release the cursor; only
            // errors raised while opening the query are rewrapped here, and errors during
            // iteration reach the caller as thrown by Spring.
            return jdbcTemplate.queryForStream(sqlSelectAll,
                    (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class));
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Deprecated
    public static Stream<JsonObject> streamReferenceRelationships(JdbcTemplate jdbcTemplate, String blueprintId, String versionId, String fieldId) throws IOException {
        // The join keeps relationships whose source artifact has the given blueprint and version
        // ids; #>> extracts relationshipData.fieldId as text for the comparison.
        final String sqlSelectAll = "SELECT reference_relationship_json " +
                "FROM reference_relationships " +
                            "JOIN artifacts ON artifacts.artifact_id = reference_relationships.reference_relationship_artifact_id_from " +
                        "WHERE artifact_blueprint_id = ? AND artifact_version_id = ? " +
                            "AND reference_relationship_json #>> '{relationshipData, fieldId}' = ?";
        try {
            // The three values bind in order to blueprint id, version id and field id.
            return jdbcTemplate.queryForStream(sqlSelectAll,
                    (rs, rowNum) -> JSON.parse(rs.getString("reference_relationship_json"), JsonObject.class),
                    blueprintId, versionId, fieldId);
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }
}
