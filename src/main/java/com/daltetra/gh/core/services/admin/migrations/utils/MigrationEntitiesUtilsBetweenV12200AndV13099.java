/*
 * Static helpers for database migrations that write JSON entities into PostgreSQL jsonb tables
 * and, for upserts, append a matching revision row to a history table. A caller first creates a
 * history action with createMigrationAction or createFixupMigrationAction, then passes its id and
 * a timestamp to the upsert methods. genericUpsert checks whether the row exists, updates or
 * inserts it, then writes a revision built by buildRevisionObject, which draws an id from
 * history_revisions_seq. Bulk rewrites stream every row of a table, apply a modifier function, and
 * write the results back in batches of BATCH_SIZE. collectRefViewComponentsFromViews walks view
 * JSON to gather reference field components.
 */
package com.daltetra.gh.core.services.admin.migrations.utils;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.common.collect.Iterators;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

@Deprecated
public class MigrationEntitiesUtilsBetweenV12200AndV13099 {

    /**
     * Rows per partition and per JDBC batch in migrateObjects and migrateObjectsHistory; for
     * example, 250 rows are written as batches of 100, 100 and 50.
     */
    @Deprecated
    public static final int BATCH_SIZE = 100;

    @Deprecated
    public static Long createMigrationAction(JdbcTemplate jdbcTemplate, long timestampMS) throws IOException {
        // The action is stamped with the timestamp the caller supplies, not the current time.
        return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_MIGRATION", timestampMS);
    }

    @Deprecated
    public static Long createFixupMigrationAction(JdbcTemplate jdbcTemplate) throws IOException {
        // The fixup action takes the timestamp of the earliest existing action;
        // getMinActionTimestamp yields 0 when history_actions is empty.
        return createMigrationAction_Internal(jdbcTemplate, "INTERNAL_FIXUP_HISTORY", getMinActionTimestamp(jdbcTemplate));
    }

    @Deprecated
    private static Long createMigrationAction_Internal(JdbcTemplate jdbcTemplate,
                                                       String migrationType,
                                                       long timestampMS) throws IOException {
        // The id is fetched from the sequence before the insert because it is stored inside the
        // JSON document itself; the INSERT sets only the JSON column.
        Long actionId = jdbcTemplate.queryForObject("SELECT nextval('history_actions_seq')", Long.class);
        // Migration actions carry a null user.
        JsonObject jsonAction = new JSON.JsonBuilder()
                .kv("user", null)
                .kv("id", actionId)
                .kv("type", migrationType)
                .kv("timestamp", timestampMS)
                .get();
        jdbcTemplate.update("INSERT INTO history_actions (history_action_json) VALUES (?::jsonb)", JSON.json(jsonAction));
        return actionId;
    }

    @Deprecated
    public static void upsertBlueprintVersion(
            JdbcTemplate jdbcTemplate,
            File file,
            String blueprintId,
            String versionId,
            long actionId,
            long migrationTSMilli) throws IOException {
        // The file's JSON is given an "id" object built from the blueprint and version ids before
        // it is written.
        JsonObject bpv = loadBlueprintVersion(file, blueprintId, versionId);
        // Keyed by the blueprint id and version id pair; the two list values bind to the two
        // placeholders in that order.
        genericUpsert(jdbcTemplate,
                actionId,
                "blueprint_versions",
                "blueprint_version_json", JSON.json(bpv),
                "blueprint_version_blueprint_id=? and blueprint_version_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_versions_history",
                "BLUEPRINT_VERSION",
                migrationTSMilli);

        // Build blueprint version trace
        JsonObject jsonTrace = new JSON.JsonBuilder()
                .kv("blueprintVersionId", bpv.getAsJsonObject("id"))
                .kv("status", "ACTIVE")
                .kv("originVersionId", null)
                .get();
        // The trace is written under the same action and timestamp as the version, so both
        // revisions belong to one history action; its blueprintVersionId is the same JsonObject
        // instance as the version's id.
        upsertBlueprintVersionTrace(jdbcTemplate, jsonTrace, blueprintId, versionId, actionId, migrationTSMilli);
    }

    @Deprecated
    private static JsonObject loadBlueprintVersion(File file, String blueprintId, String versionId) throws IOException {
        JsonObject obj = loadJsonFromFile(file);
        // add replaces any "id" property already present in the file, so the arguments always win
        // over file content.
        obj.add("id", new JSON.JsonBuilder()
                .kv("blueprintId", blueprintId)
                .kv("versionId", versionId)
                .get());
        return obj;
    }

    @Deprecated
    private static void upsertBlueprintVersionTrace(JdbcTemplate jdbcTemplate, JsonObject jsonTrace, String blueprintId, String versionId, long actionId, long migrationTSMilli) throws IOException {
        // The trace uses the same blueprint and version key as its version, giving at most one
        // matched trace row per pair.
        genericUpsert(jdbcTemplate,
                actionId,
                "blueprint_version_traces",
                "blueprint_version_trace_json", JSON.json(jsonTrace),
                "blueprint_version_trace_blueprint_id=? and blueprint_version_trace_version_id=?",
                Arrays.asList(blueprintId, versionId),
                "blueprint_version_traces_history",
                "BLUEPRINT_VERSION_TRACE",
                migrationTSMilli);
    }

    @Deprecated
    public static void upsertBlueprintVersionSignoffConfigurations(
            JdbcTemplate jdbcTemplate,
            File file,
            String blueprintId,
            String versionId,
            long actionId,
            long migrationTSMilli) throws IOException {
        // The returned map is keyed by step id, and each value already carries its composite id.
        Map<String, JsonObject> signoffConfigByStep = loadSignoffConfigurationsByStep(file, blueprintId, versionId);
        for (Map.Entry<String, JsonObject> signoffConfigurationByStep : signoffConfigByStep.entrySet()) {
            String stepId = signoffConfigurationByStep.getKey();
            JsonObject signoffConfiguration = signoffConfigurationByStep.getValue();
            // One upsert per step, each producing its own revision row under the shared action; an
            // empty map writes nothing.
            genericUpsert(jdbcTemplate,
                    actionId,
                    "signoff_configurations",
                    "signoff_configuration_json", JSON.json(signoffConfiguration),
                    "signoff_configuration_blueprint_id=? AND signoff_configuration_version_id=? AND signoff_configuration_step_id=?",
                    Arrays.asList(blueprintId, versionId, stepId),
                    "signoff_configurations_history",
                    "SIGNOFF_CONFIGURATION",
                    migrationTSMilli);
        }
    }

    @Deprecated
    public static void fixArtifacts(
            IDBMigrationDAO dbMigrationDAO,
            String whereCondition,
            Function<JsonObject, JsonObject> artifactModifier,
            long actionId,
            long migrationTSMilli) throws IOException {
        // The update statements run on the same template while the select stream is still open;
        // try-with-resources closes the stream afterwards.
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        try (Stream<JsonObject> selectStream = streamObjects(jdbcTemplate, "artifacts", "artifact_json", whereCondition)) {
            // Arguments evaluate left to right, so the artifact id is read after the modifier has
            // run; if the modifier changes the object in place, the id comes from the changed
            // object. A null whereCondition selects every row through streamObjects.
            selectStream.forEach(artifact -> genericUpsert(jdbcTemplate,
                    actionId,
                    "artifacts",
                    "artifact_json", JSON.json(artifactModifier.apply(artifact)),
                    "artifact_id=?",
                    Collections.singletonList(artifact.get("id").getAsString()),
                    "artifacts_history",
                    "ARTIFACT",
                    migrationTSMilli));
        }
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    private static Map<String, JsonObject> loadSignoffConfigurationsByStep(File file, String blueprintId, String versionId) throws IOException {
        // The file's top level must be a JSON object mapping step ids to configuration objects;
        // the cast is unchecked because the parsed type is built at runtime.
        Map<String, JsonObject> signoffConfigByStep = (Map<String, JsonObject>) JSON.parse(readFile(file), TypeToken.getParameterized(Map.class, String.class, JsonObject.class));
        signoffConfigByStep.entrySet().forEach(es -> {
            String stepId = es.getKey();
            JsonObject config = es.getValue();
            // Each step gets {"blueprintVersionId": {"blueprintId", "versionId"}, "stepId"}, with
            // a fresh blueprintVersionId object per step, replacing any existing "id".
            config.add("id", buildSignoffConfigurationId(buildBlueprintVersionId(blueprintId, versionId), stepId));
        });
        return signoffConfigByStep;
    }

    @Deprecated
    public static JsonObject buildBlueprintVersionId(String blueprintId, String versionId) {
        JsonObject blueprintVersionId = new JsonObject();
        blueprintVersionId.addProperty("blueprintId", blueprintId);
        blueprintVersionId.addProperty("versionId", versionId);
        return blueprintVersionId;
    }

    @Deprecated
    public static JsonObject buildSignoffConfigurationId(JsonObject blueprintVersionId, String stepId) {
        JsonObject signoffConfigurationId = new JsonObject();
        signoffConfigurationId.add("blueprintVersionId", blueprintVersionId);
        signoffConfigurationId.addProperty("stepId", stepId);
        return signoffConfigurationId;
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
    public static String buildRevisionObject(JdbcTemplate jdbcTemplate,
                                             long actionId,
                                             String revisionType,
                                             String entityType,
                                             long migrationTSMilli) {
        // Each call consumes one value of history_revisions_seq. The result is serialized JSON
        // ready to bind to a jsonb parameter.
        Long revisionId = jdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
        JsonObject revisionObject = new JSON.JsonBuilder()
                .kv("id", revisionId)
                .kv("actionId", actionId)
                .kv("user", null)
                .kv("timestamp", migrationTSMilli)
                .kv("operation", revisionType)
                .kv("entityType", entityType)
                .get();
        return JSON.json(revisionObject);
    }

    @Deprecated
    private static void genericUpsert(
            JdbcTemplate jdbcTemplate,
            long actionId,
            String table,
            String jsonCol,
            String jsonStr,
            String cond,
            List<Object> condArgs,
            String historyTable,
            String entityType,
            long migrationTSMilli) {
        // Table, column and condition are formatted straight into the SQL text and only values are
        // bound, so condArgs must match the placeholders in cond, in order.
        String revisionType;
        // The existence check and the write are separate statements, and the choice sets the
        // revision operation to UPDATE or ADD.
        if (entityExists(jdbcTemplate, String.format("SELECT 1 FROM %s WHERE %s", table, cond), condArgs.toArray())) {
            ArrayList<Object> args = new ArrayList<>();
            args.add(jsonStr);
            args.addAll(condArgs);
            // The JSON value is bound to the first placeholder, so the condition arguments follow
            // it in the argument list.
            jdbcTemplate.update(String.format("UPDATE %s SET %s=(?::jsonb) WHERE %s", table, jsonCol, cond), args.toArray());
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update(String.format("INSERT INTO %s(%s) VALUES(?::jsonb)", table, jsonCol), jsonStr);
            revisionType = "ADD";
        }
        // A history row is written in both branches, holding the same JSON string that was stored
        // in the main table.
        jdbcTemplate.update(
                String.format("INSERT INTO %s(_revision_json, %s) VALUES(?::jsonb, ?::jsonb)", historyTable, jsonCol),
                buildRevisionObject(jdbcTemplate, actionId, revisionType, entityType, migrationTSMilli),
                jsonStr);
    }

    @Deprecated
    private static boolean entityExists(JdbcTemplate jdbcTemplate, String sql, Object... args) {
        // One list element per matching row; any row at all counts as existing.
        List<?> exists = jdbcTemplate.queryForList(sql, Object.class, args);
        return CollectionUtils.isNotEmpty(exists);
    }

    @Deprecated
    private static long newId(JdbcTemplate jdbcTemplate, String sequenceName) throws IOException {
        // The sequence name is formatted into the SQL text rather than bound.
        String nextvalQuery = String.format("SELECT nextval('%s')", sequenceName);
        Long newId = jdbcTemplate.queryForObject(nextvalQuery, Long.class);
        // A null sequence result becomes a DataStoreIOException instead of an unboxing failure.
        if (newId == null) {
            throw new DataStoreIOException("Cannot fetch new sequence id");
        }
        return newId;
    }

    @Deprecated
    public static long newRevisionId(JdbcTemplate jdbcTemplate) throws IOException {
        return newId(jdbcTemplate, "history_revisions_seq");
    }

    @Deprecated
    private static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    @Deprecated
    public static String generateUUID(Set<String> usedUUIDs) {
        String uuid;
        // Regenerate on collision, giving up after a bounded number of attempts
        int watchdog = 1000;
        // The loop regenerates only while the candidate is already in the set and the watchdog has
        // not run out.
        while (usedUUIDs.contains(uuid = generateUUID()) && watchdog > 0) {
            watchdog--;
        }
        // The caller's set is modified, so it must be mutable; it collects every id returned
        // across calls.
        usedUUIDs.add(uuid);
        return uuid;
    }

    @Deprecated
    public static Long getMinActionTimestamp(JdbcTemplate jdbcTemplate) {
        // Picks the row with the smallest history_action_timestamp column and reads the
        // "timestamp" field from its JSON, converting it to Long.
        List<Long> minTimestamps = jdbcTemplate.queryForList(
                "SELECT history_action_json->>'timestamp' " +
                        "from history_actions " +
                        "ORDER BY history_action_timestamp ASC " +
                        "LIMIT 1",
                Long.class);
        // An empty table leaves the result at 0.
        long migrationTSMilli = 0L;
        if (minTimestamps.size() > 0) {
            migrationTSMilli = minTimestamps.get(0);
        }
        return migrationTSMilli;
    }

    @Deprecated
    private static JsonObject loadCustomPage(File file) throws IOException {
        return loadJsonFromFile(file);
    }

    @Deprecated
    public static void upsertCustomPage(JdbcTemplate jdbcTemplate, File file, long actionId, long migrationTSMilli) throws IOException {
        JsonObject cp = loadCustomPage(file);
        // The custom page is keyed by its own "id" field, so the file must contain one readable as
        // a string.
        genericUpsert(jdbcTemplate,
                actionId,
                "custom_pages",
                "custom_page_json", JSON.json(cp),
                "custom_page_id=?",
                Collections.singletonList(cp.get("id").getAsString()),
                "custom_pages_history",
                "CUSTOM_PAGE",
                migrationTSMilli);
    }


    @Deprecated
    public static void upsertGovernConfiguration(JdbcTemplate jdbcTemplate,
                                                 JsonObject configuration,
                                                 long actionId,
                                                 long migrationTSMilli) throws IOException {
        // The configuration's "type" string serves as its configuration_item_id key.
        String confId = configuration.get("type").getAsString();
        String revisionType;
        String jsonConfiguration = JSON.json(configuration);

        // Same check-then-write-then-history sequence as genericUpsert, but with fixed table and
        // column names.
        if (entityExists(jdbcTemplate, "SELECT 1 FROM govern_configuration WHERE configuration_item_id=?", confId)) {
            jdbcTemplate.update("UPDATE govern_configuration SET configuration_item_json=(?::jsonb) WHERE configuration_item_id=?",
                    jsonConfiguration,
                    confId
            );
            revisionType = "UPDATE";
        } else {
            jdbcTemplate.update(
                    "INSERT INTO govern_configuration(configuration_item_json) VALUES(?::jsonb)",
                    jsonConfiguration
            );
            revisionType = "ADD";
        }

        jdbcTemplate.update(
                "INSERT INTO govern_configuration_history(_revision_json, configuration_item_json) VALUES(?::jsonb, ?::jsonb)",
                buildRevisionObject(jdbcTemplate, actionId, revisionType, "GOVERN_CONFIGURATION", migrationTSMilli),
                jsonConfiguration
        );
    }


    @Deprecated
    public static void migrateObjects(JdbcTemplate jdbcTemplate, String table, String idExpr,
                                      String jsonColumn,
                                      Function<JsonObject, List<String>> idExprArgsGetterAfterModification,
                                      Function<JsonObject, JsonObject> objectModifier) throws IOException {

        // FOR UPDATE locks every selected row until the surrounding transaction ends. In idExpr,
        // placeholders are bound starting at index 2 because the JSON takes index 1.
        String sqlSelectAll = String.format("SELECT %s FROM %s FOR UPDATE", jsonColumn, table);
        String sqlUpdate = String.format("UPDATE %s SET %s = (?)::jsonb WHERE %s", table, jsonColumn, idExpr);

        // Rows are parsed and modified lazily as the iterator advances, so the table is never held
        // in memory all at once.
        try (Stream<JsonObject> selectStream = jdbcTemplate.queryForStream(sqlSelectAll, (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class))) {
            Iterator<JsonObject> selectIterator = selectStream
                    .map(objectModifier)
                    .iterator();
            // partition groups the modified objects into lists of up to BATCH_SIZE, and each list
            // goes to the database in one batchUpdate.
            Iterators
                    .partition(selectIterator, BATCH_SIZE)
                    .forEachRemaining(listToUpdate -> {
                        jdbcTemplate.batchUpdate(
                                sqlUpdate,
                                listToUpdate,
                                BATCH_SIZE,
                                (ps, toUpdate) -> {
                                    ps.setString(1, JSON.json(toUpdate));
                                    // Key values are taken from the modified object, so the
                                    // modifier must keep the fields that idExpr matches on, and
                                    // the list size must equal idExpr's placeholder count.
                                    List<String> idExprArgs = idExprArgsGetterAfterModification.apply(toUpdate);
                                    for (int i = 0; i < idExprArgs.size(); i++) {
                                        ps.setString(2 + i, idExprArgs.get(i));
                                    }
                                }
                        );
                    });
        } catch (DataAccessException e) {
            // Any DataAccessException from the select or from the batch updates is rethrown as an
            // IOException.
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Deprecated
    public static void migrateObjectsHistory(JdbcTemplate jdbcTemplate, String historyTable,
                                             String jsonColumn,
                                             Function<JsonObject, JsonObject> objectModifier) throws IOException {
        // History rows are matched by _revision_id, so no key function is needed; the revision
        // JSON itself is left unchanged.
        String sqlSelectAllHistory = String.format("SELECT _revision_id, %s FROM %s FOR UPDATE", jsonColumn, historyTable);
        String sqlUpdateHistory = String.format("UPDATE %s SET %s = (?)::jsonb WHERE _revision_id = (?)", historyTable, jsonColumn);

        // Each row is paired with its revision id before modification, so updates target the row
        // that was read.
        try (Stream<Pair<Long, JsonObject>> selectStream = jdbcTemplate.queryForStream(sqlSelectAllHistory, (rs, rowNum) ->  Pair.of(rs.getLong("_revision_id"), JSON.parse(rs.getString(jsonColumn), JsonObject.class)))) {
            Iterator<Pair<Long, JsonObject>> selectIterator = selectStream
                    .map(p -> Pair.of(p.getLeft(), objectModifier.apply(p.getRight())))
                    .iterator();
            Iterators
                    .partition(selectIterator, BATCH_SIZE)
                    .forEachRemaining(listToUpdate -> {
                        jdbcTemplate.batchUpdate(
                                sqlUpdateHistory,
                                listToUpdate,
                                BATCH_SIZE,
                                (ps, toUpdate) -> {
                                    ps.setString(1, JSON.json(toUpdate.getRight()));
                                    ps.setLong(2, toUpdate.getLeft());
                                }
                        );
                    });
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }


    @Deprecated
    public static Stream<JsonObject> streamObjects(JdbcTemplate jdbcTemplate, String table, String jsonColumn, @Nullable String whereCond) throws IOException {
        // A null condition becomes "1=1", which selects every row; the condition text is inserted
        // into the SQL unescaped.
        String sqlSelectAll = String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, ObjectUtils.defaultIfNull(whereCond, "1=1"));
        try {
            // The returned stream holds database resources until the caller closes it. Only errors
            // raised before it is returned are wrapped here; errors during iteration surface as
            // DataAccessException.
            return jdbcTemplate.queryForStream(sqlSelectAll, (rs, rowNum) -> JSON.parse(rs.getString(jsonColumn), JsonObject.class));
        } catch (DataAccessException e) {
            throw new IOException("Cannot reach Govern Database, verify the connection settings", e);
        }
    }

    @Deprecated
    public static List<JsonObject> collectRefViewComponentsFromViews(JsonObject views) {
        ArrayList<JsonObject> refViewComponents = new ArrayList<>();
        // Each top-level value of views is treated as one view; non-object values are skipped.
        for (String key : views.keySet()) {
            JsonObject view = MigrationJsonUtils.getObjectSubpath(views, key).orElse(null);
            if (view == null) {
                continue;
            }

            String viewType = MigrationJsonUtils.getStringSubpath(view, "type").orElse(null);
            // A "card" view holds a single viewComponent, a "row" view holds a viewComponents
            // array, and any other view type contributes nothing.
            if (StringUtils.equals("card", viewType)) {
                MigrationJsonUtils.getObjectSubpath(view, "viewComponent")
                        .ifPresent(vc -> collectRefViewComponents(vc, refViewComponents));
            } else if (StringUtils.equals("row", viewType)) {
                collectRefViewComponents(MigrationJsonUtils.getArraySubpath(view, "viewComponents").orElse(new JsonArray()), refViewComponents);
            }
        }
        return refViewComponents;
    }

    @Deprecated
    private static void collectRefViewComponents(JsonObject viewComponent, ArrayList<JsonObject> collector) {
        String type = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse(null);
        // Both reference field types add the component object itself, not a copy, so callers that
        // edit the result edit the views JSON. Reference components are not searched further.
        if (StringUtils.equals("card-reference-field", type)) {
            collector.add(viewComponent);
        } else if (StringUtils.equals("table-reference-field", type)) {
            collector.add(viewComponent);
        } else if (StringUtils.equals("container", type)) {
            // Containers recurse into layout.viewComponents; any other component type is ignored.
            MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents")
                    .ifPresent(vcs -> collectRefViewComponents(vcs, collector));
        }
    }

    @Deprecated
    private static void collectRefViewComponents(JsonArray viewComponents, ArrayList<JsonObject> collector) {
        // Array entries that are not JSON objects are skipped.
        viewComponents.forEach(vc -> {
            if (vc.isJsonObject()) {
                collectRefViewComponents(vc.getAsJsonObject(), collector);
            }
        });
    }
}
