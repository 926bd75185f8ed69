/*
 * Runs one database migration step with two parts, each using the JdbcTemplate from the migration
 * DAO. The postRunSQLFiles hook back-fills who requested feedback or approval, and when, into the
 * sign-off JSON of the signoffs and signoffs_history tables. It infers each request from
 * consecutive history revisions of the same artifact and step. The updateProvidedSystemObjects
 * hook upserts blueprints, blueprint versions, role assignments, permissions, a custom page and
 * the custom page order. Their sources are JSON files in the provided objects folder and rows
 * already stored. All upserts in one run share a lazily created migration action id and the
 * migration timestamp.
 */
package com.daltetra.gh.core.services.admin.migrations;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationEntitiesUtilsBetweenV13300AndBeyond;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.springframework.jdbc.core.JdbcTemplate;

public class MigrationV13400 extends Migration {

    /**
     * Cached migration action id; it stays null until the first getMigrationActionId call on this
     * instance creates one.
     */
    private Long actionId;

    /**
     * Creates the migration action only on the first call and returns the cached id afterwards.
     * Later calls ignore their arguments, so every upsert made through this instance is recorded
     * under one action.
     */
    private Long getMigrationActionId(IDBMigrationDAO dbMigrationDAO, long migrationTS) throws IOException {
        if (actionId == null) {
            actionId = MigrationEntitiesUtilsBetweenV13300AndBeyond.createMigrationAction(dbMigrationDAO.getJdbcTemplate(), migrationTS);
        }
        return actionId;
    }

    /**
     * Only the sign-off requester back-fill runs here; the migrationFiles argument is not used.
     */
    @Override
    protected void postRunSQLFiles(IDBMigrationDAO dbMigrationDAO, List<MigrationFile> migrationFiles) {
        migrateSignoffUsers(dbMigrationDAO.getJdbcTemplate());
    }

    /**
     * Streams every history revision grouped by artifact and step, newest first within each group.
     * Each request is detected when a newer revision is in a waiting status and the revision just
     * before it in time is in an earlier status. The newer revision's user and status date are
     * then written as requester and request date. They go to the history rows collected since the
     * last reset and, for the newest cycle only, to the matching signoffs row.
     */
    private static void migrateSignoffUsers(JdbcTemplate jdbcTemplate) {
        // We will (re)fill signOffHistory row's users until we meet the next request.
        // Then, do the same for the signOffs row.
        // Then drop the fields of that artifactId + stepId, and repeat
        String signoffHistoryForLastIndexOfSignoff = "SELECT _revision_id AS pk, \n" +
            "_revision_json AS revision_json, \n" +
            "signoff_json AS signoff_json, \n" +
            "signoff_artifact_id AS artifact_id,\n" +
            "signoff_step_id AS step_id \n" +
            "FROM signoffs_history\n" +
            "ORDER BY artifact_id DESC, step_id DESC, _revision_timestamp DESC, _revision_id DESC";

        // The try-with-resources closes the streamed result set even if an update throws part way
        // through.
        try (Stream<SignoffHistory> queryStream = jdbcTemplate.queryForStream(signoffHistoryForLastIndexOfSignoff, (rs, rowNum) -> mapRow(rs))) {
            // Starting from an all-null row makes the first real row count as a change of artifact
            // or step.
            SignoffHistory previousRow = new SignoffHistory();
            // These flags say whether the signoffs row of the current artifact and step may still
            // take a requester. Each is cleared after its first write, so only the newest request
            // of each type reaches it.
            boolean signOffToUpdateForFeedback = false;
            boolean signOffToUpdateForApproval = false;

            // History primary keys seen since the last request of each type; they are the rows
            // that the next older request found will be written to.
            Set<String> idsToFillForFeedback = new HashSet<>();
            Set<String> idsToFillForApproval = new HashSet<>();

            Iterator<SignoffHistory> it = queryStream.iterator();
            while (it.hasNext()) {
                SignoffHistory currentRow = it.next();
                // Because of the sort order, an artifact or step that differs from the previous
                // row means a new sign-off group has begun.
                var artifactOrStepChanged = !Objects.equals(currentRow.artifactId, previousRow.artifactId) ||
                    !Objects.equals(currentRow.stepId, previousRow.stepId);
                // A new group re-arms both signoffs updates. A change of cycleIndex inside the
                // same group disarms them, so requests from older cycles never reach the signoffs
                // row.
                if (artifactOrStepChanged) {
                    signOffToUpdateForApproval = true;
                    signOffToUpdateForFeedback = true;
                } else if (!Objects.equals(currentRow.cycleIndex, previousRow.cycleIndex)) {
                    // The signOff has been updated through a feedback or approval request
                    signOffToUpdateForApproval = false;
                    signOffToUpdateForFeedback = false;
                }

                // Resetting previousRow to an empty row here stops the status checks below from
                // pairing two rows from different groups or cycles, since a null status matches
                // neither condition.
                if (artifactOrStepChanged || !Objects.equals(currentRow.cycleIndex, previousRow.cycleIndex)) {
                    idsToFillForFeedback = new HashSet<>();
                    idsToFillForApproval = new HashSet<>();
                    previousRow = new SignoffHistory();
                }

                // For example, rows read in the order C, B, A for one step and cycle, where B is
                // WAITING_FOR_FEEDBACK and A is NOT_STARTED. At A, B's user and status date become
                // the feedback requester for C and B, which are the collected keys. They are also
                // written to the signoffs row if its feedback flag is still set.
                if (
                    Objects.equals(previousRow.status, Signoff.SignoffStatus.WAITING_FOR_FEEDBACK.toString())
                        && Objects.equals(currentRow.status, Signoff.SignoffStatus.NOT_STARTED.toString())
                ) {
                    RequestInfo feedbackRequestInfo = new RequestInfo();
                    feedbackRequestInfo.user = previousRow.revisionUser;
                    feedbackRequestInfo.date = previousRow.revisionDate;
                    // The collected set still holds previousRow, because it was added on the
                    // previous iteration, so the revision that made the request gets it as well.
                    updateRequestingUserForSignoffHistory(RequestType.FEEDBACK, jdbcTemplate, feedbackRequestInfo, idsToFillForFeedback);
                    if (signOffToUpdateForFeedback) {
                        updateRequestingUserForSignoff(RequestType.FEEDBACK, jdbcTemplate, feedbackRequestInfo, currentRow.artifactId, currentRow.stepId);
                        signOffToUpdateForFeedback = false;
                    }
                    // Clearing the set leaves revisions older than this request to be filled only
                    // by an older request, if one is found.
                    idsToFillForFeedback = new HashSet<>();
                }

                // An approval request is recognised whether the step was NOT_STARTED or
                // WAITING_FOR_FEEDBACK just before it.
                if (
                    Objects.equals(previousRow.status, Signoff.SignoffStatus.WAITING_FOR_APPROVAL.toString()) &&
                        (
                            Objects.equals(currentRow.status, Signoff.SignoffStatus.NOT_STARTED.toString()) ||
                                Objects.equals(currentRow.status, Signoff.SignoffStatus.WAITING_FOR_FEEDBACK.toString())
                        )
                ) {
                    RequestInfo approvalRequestInfo = new RequestInfo();
                    approvalRequestInfo.user = previousRow.revisionUser;
                    approvalRequestInfo.date = previousRow.revisionDate;
                    updateRequestingUserForSignoffHistory(RequestType.APPROVAL, jdbcTemplate, approvalRequestInfo, idsToFillForApproval);
                    if (signOffToUpdateForApproval) {
                        updateRequestingUserForSignoff(RequestType.APPROVAL, jdbcTemplate, approvalRequestInfo, currentRow.artifactId, currentRow.stepId);
                        signOffToUpdateForApproval = false;
                    }
                    idsToFillForApproval = new HashSet<>();
                }
                // The current row is added after the checks, so it does not take the request it
                // precedes in time, only one found among still older rows.
                idsToFillForFeedback.add(currentRow.primaryKey);
                idsToFillForApproval.add(currentRow.primaryKey);

                previousRow = currentRow;
            }
        }

    }

    /**
     * Merges the requester user and date into the signoffs row for one artifact and step. The key
     * names depend on the request type.
     */
    private static void updateRequestingUserForSignoff(
        RequestType requestType,
        JdbcTemplate jdbcTemplate,
        RequestInfo requestInfo,
        String artifactId,
        String stepId
    ) {
        final String userIdentifier = requestType == RequestType.APPROVAL ? "approvalRequesterIdentifier" : "feedbackRequesterIdentifier";
        final String dateIdentifier = requestType == RequestType.APPROVAL ? "approvalRequestDate" : "feedbackRequestDate";
        // In PostgreSQL, jsonb_object builds an object from the key and value arrays, and ||
        // merges it into the existing JSON. Keys already present are overwritten, which lets the
        // migration run over earlier values.
        jdbcTemplate.update(String.format("UPDATE signoffs \n" +
            "SET signoff_json = signoff_json || jsonb_object(array['%s', '%s'],array[?::text, ?::text]) \n" +
            "WHERE signoff_artifact_id = ? AND signoff_step_id = ?",
            userIdentifier,
            dateIdentifier
        ),
            String.valueOf(requestInfo.user),
            String.valueOf(requestInfo.date),
            artifactId,
            stepId
        );
    }

    /**
     * Same merge as updateRequestingUserForSignoff, applied to every history revision whose
     * primary key is in the given set.
     */
    private static void updateRequestingUserForSignoffHistory(
        RequestType requestType,
        JdbcTemplate jdbcTemplate,
        RequestInfo requestInfo,
        Set<String> pksToOverwriteRequestersFor
    ) {
        final String userIdentifier = requestType == RequestType.APPROVAL ? "approvalRequesterIdentifier" : "feedbackRequesterIdentifier";
        final String dateIdentifier = requestType == RequestType.APPROVAL ? "approvalRequestDate" : "feedbackRequestDate";
        // The key names and the quoted id list are formatted into the SQL text, with any single
        // quote in an id doubled. Only the user and date are bound as parameters.
        jdbcTemplate.update(String.format("UPDATE signoffs_history \n" +
                "SET signoff_json = signoff_json || jsonb_object(array['%s', '%s'],array[?::text, ?::text]) \n" +
                "WHERE _revision_id IN (%s)",
            userIdentifier,
            dateIdentifier,
            pksToOverwriteRequestersFor.stream().map(str -> "'" + StringUtils.replace(str, "'", "''") + "'").collect(Collectors.joining(","))
        ),
            String.valueOf(requestInfo.user),
            String.valueOf(requestInfo.date)
        );
    }


    /**
     * Maps one history row. The user comes from the revision JSON and defaults to an empty string.
     * The date, status and cycle index come from the sign-off JSON and default to null when
     * absent.
     */
    private static SignoffHistory mapRow(ResultSet rs) throws SQLException {
        SignoffHistory signoffHistory = new SignoffHistory();
        signoffHistory.primaryKey = rs.getString("pk");
        signoffHistory.artifactId = rs.getString("artifact_id");
        signoffHistory.stepId = rs.getString("step_id");
        JsonObject revisionJson = JSON.parse(rs.getString("revision_json"), JsonObject.class);
        signoffHistory.revisionUser = MigrationJsonUtils.getStringSubpath(revisionJson, "user").orElse("");
        JsonObject signoffJson = JSON.parse(rs.getString("signoff_json"), JsonObject.class);
        signoffHistory.revisionDate = MigrationJsonUtils.getStringSubpath(signoffJson, "statusDate").orElse(null);
        signoffHistory.status = MigrationJsonUtils.getStringSubpath(signoffJson, "status").orElse(null);
        signoffHistory.cycleIndex = MigrationJsonUtils.getStringSubpath(signoffJson, "cycleIndex").orElse(null);
        return signoffHistory;
    }

    /**
     * Requester identity and date taken from the revision that moved a sign-off into a waiting
     * status.
     */
    private static class RequestInfo {
        public String user;
        public String date;
    }

    /**
     * Flattened view of one signoffs_history row holding only the fields the back-fill compares or
     * writes.
     */
    private static class SignoffHistory {
        public String primaryKey;
        public String revisionUser;
        public String revisionDate;
        public String artifactId;
        public String stepId;
        public String status;
        public String cycleIndex;
    }

    /**
     * Selects which requester and date keys the update statements write.
     */
    private enum RequestType {
        APPROVAL,
        FEEDBACK;
    }

    /**
     * Applies the system-object changes in sequence, all under one action id and timestamp. Each
     * file-based upsert reads a JSON file from a subfolder of providedObjectsFolder named after
     * the blueprint.
     */
    @Override
    protected void updateProvidedSystemObjects(IDBMigrationDAO dbMigrationDAO, @Nullable File providedObjectsFolder) throws IOException {
        JdbcTemplate jdbcTemplate = dbMigrationDAO.getJdbcTemplate();
        long migrationTS = getMigrationTimestamp();
        long actionId = getMigrationActionId(dbMigrationDAO, migrationTS);
        // The retrievable knowledge blueprint is created before its role assignments, permissions
        // and default version are upserted.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprint(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "daltetra_retrievable_knowledge",
                "blueprint.json"),
            "bp.system.daltetra_retrievable_knowledge",
            actionId,
            migrationTS
        );

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintRoleAssignments(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "daltetra_retrievable_knowledge",
                "blueprint_role_assignments.json"),
            "bp.system.daltetra_retrievable_knowledge",
            actionId,
            migrationTS
        );

        // Permissions for the retrievable knowledge blueprint are copied from the saved model
        // blueprint. If that blueprint has no permissions row, none are written.
        try (
            Stream<JsonObject> selectStream = dbMigrationDAO.getJdbcTemplate().queryForStream(
                String.format("SELECT %s FROM %s WHERE %s", "blueprint_permissions_json", "blueprint_permissions", "blueprint_permissions_blueprint_id = 'bp.system.daltetra_saved_model'"),
                (rs, rowNum) -> JSON.parse(rs.getString("blueprint_permissions_json"), JsonObject.class))) {

            Optional<JsonObject> modelBPPermission = selectStream.findAny();
            if (modelBPPermission.isPresent()) {
                MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintPermissions(
                    jdbcTemplate,
                    modelBPPermission.get(),
                    "bp.system.daltetra_retrievable_knowledge",
                    actionId,
                    migrationTS
                );
            }
        }

        // Default versions are reloaded from files for several system blueprints before the stored
        // govern model version versions are adjusted.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "daltetra_retrievable_knowledge",
                "blueprint_version_default.json"),
            "bp.system.daltetra_retrievable_knowledge",
            "bv.system.default",
            actionId,
            migrationTS
        );

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "daltetra_project",
                "blueprint_version_default.json"),
            "bp.system.daltetra_project",
            "bv.system.default",
            actionId,
            migrationTS
        );

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "daltetra_bundle",
                "blueprint_version_default.json"),
            "bp.system.daltetra_bundle",
            "bv.system.default",
            actionId,
            migrationTS
        );

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "govern_project",
                "blueprint_version_default.json"),
            "bp.system.govern_project",
            "bv.system.default",
            actionId,
            migrationTS
        );

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "govern_model_version",
                "blueprint_version_default.json"),
            "bp.system.govern_model_version",
            "bv.system.default",
            actionId,
            migrationTS
        );

        // Only non-default versions of the govern model version blueprint are read back here; the
        // default one was just upserted from its file.
        try (
            Stream<JsonObject> selectStream = dbMigrationDAO.getJdbcTemplate().queryForStream(
                String.format("SELECT %s FROM %s WHERE %s FOR UPDATE", "blueprint_version_json", "blueprint_versions",
                    "blueprint_version_blueprint_id = 'bp.system.govern_model_version' AND blueprint_version_version_id != 'bv.system.default'"),
                (rs, rowNum) -> JSON.parse(rs.getString("blueprint_version_json"), JsonObject.class))) {

            // The rows are collected into a list first, so every upsert below runs after the whole
            // result has been read.
            for (JsonObject bpv : selectStream.collect(Collectors.toList())) {
                // normally we always have a blueprintId
                String blueprintId = MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null);
                String versionId = MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null);
                if (blueprintId != null && versionId != null) {
                    // The migration edits the JSON it is given, so it gets a copy and the original
                    // stays for comparison. Only versions it actually changed are upserted.
                    JsonObject newBpv = migrateGovernModelVersionBPVsReferenceToParentToAllowGovernProject(JSON.deepCopy(bpv));
                    if (!Objects.equals(bpv, newBpv)) {
                        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
                            dbMigrationDAO.getJdbcTemplate(),
                            newBpv,
                            blueprintId,
                            versionId,
                            actionId,
                            migrationTS
                        );
                    }
                }
            }
        }

        // Uses the stored role assignments of the govern model version blueprint, or a new object
        // holding just the blueprintId if none exist.
        JsonObject governModelVersionBRA;
        try (
            Stream<JsonObject> selectStream = dbMigrationDAO.getJdbcTemplate().queryForStream(
                String.format("SELECT %s FROM %s WHERE %s FOR UPDATE", "blueprint_role_assignments_json", "blueprint_role_assignments",
                    "blueprint_role_assignments_blueprint_id = 'bp.system.govern_model_version'"),
                (rs, rowNum) -> JSON.parse(rs.getString("blueprint_role_assignments_json"), JsonObject.class))) {
            governModelVersionBRA = selectStream.findAny()
                .orElse(new JSON.JsonBuilder().kv("blueprintId", "bp.system.govern_model_version").get());
        }

        // The project blueprint is appended to the existing inherited blueprint ids, or to a new
        // array when the key is missing.
        JsonArray governModelVersionInheritBPIds = MigrationJsonUtils.getArraySubpath(governModelVersionBRA, "inheritBlueprintIds")
            .orElse(new JsonArray());
        governModelVersionInheritBPIds.add("bp.system.govern_project");
        governModelVersionBRA.add("inheritBlueprintIds", governModelVersionInheritBPIds);

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintRoleAssignments(
            jdbcTemplate,
            governModelVersionBRA,
            "bp.system.govern_model_version",
            actionId,
            migrationTS
        );

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
            jdbcTemplate,
            DKUFileUtils.build(providedObjectsFolder,
                "daltetra_saved_model",
                "blueprint_version_default.json"),
            "bp.system.daltetra_saved_model",
            "bv.system.default",
            actionId,
            migrationTS
        );

        // One version file is needed per listed type under daltetra_saved_model_version, e.g.
        // blueprint_version_agent.json for bv.system.agent.
        for (String modelVersion : new String[]{"prediction", "clustering", "fine_tuning", "agent", "augmented"}) {
            // Builds the file name and version id from each listed type; for example, clustering
            // reads blueprint_version_clustering.json into bv.system.clustering.
            MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintVersion(
                jdbcTemplate,
                DKUFileUtils.build(providedObjectsFolder,
                    "daltetra_saved_model_version",
                    "blueprint_version_" + modelVersion+ ".json"),
                "bp.system.daltetra_saved_model_version",
                "bv.system." + modelVersion,
                actionId,
                migrationTS
            );
        }

        // Same read-or-create pattern as for the govern model version role assignments, here for
        // saved model versions.
        JsonObject dkuModelVersionBRA;
        try (
            Stream<JsonObject> selectStream = dbMigrationDAO.getJdbcTemplate().queryForStream(
                String.format("SELECT %s FROM %s WHERE %s FOR UPDATE", "blueprint_role_assignments_json", "blueprint_role_assignments",
                    "blueprint_role_assignments_blueprint_id = 'bp.system.daltetra_saved_model_version'"),
                (rs, rowNum) -> JSON.parse(rs.getString("blueprint_role_assignments_json"), JsonObject.class))) {
            dkuModelVersionBRA = selectStream.findAny()
                .orElse(new JSON.JsonBuilder().kv("blueprintId", "bp.system.daltetra_saved_model_version").get());
        }

        JsonArray dkuModelVersionInheritBPIds = MigrationJsonUtils.getArraySubpath(dkuModelVersionBRA, "inheritBlueprintIds")
            .orElse(new JsonArray());
        // Adds both a blueprint id and an artifact field id to inherit from, so roles can be
        // inherited through the daltetra_project field.
        dkuModelVersionInheritBPIds.add("bp.system.daltetra_project");
        dkuModelVersionBRA.add("inheritBlueprintIds", dkuModelVersionInheritBPIds);
        JsonArray dkuModelVersionInheritFieldIds = MigrationJsonUtils.getArraySubpath(dkuModelVersionBRA, "inheritArtifactFieldIds")
            .orElse(new JsonArray());
        dkuModelVersionInheritFieldIds.add("daltetra_project");
        dkuModelVersionBRA.add("inheritArtifactFieldIds", dkuModelVersionInheritFieldIds);

        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertBlueprintRoleAssignments(
            jdbcTemplate,
            dkuModelVersionBRA,
            "bp.system.daltetra_saved_model_version",
            actionId,
            migrationTS
        );

        // The custom page itself is upserted unconditionally; adding it to the page order below
        // depends on a stored configuration.
        MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertCustomPage(
            dbMigrationDAO.getJdbcTemplate(),
            DKUFileUtils.build(providedObjectsFolder,
                "custom_page",
                "gen_ai_registry.json"),
            actionId,
            migrationTS
        );

        JsonObject config;
        // Reads the stored custom-page-order configuration item; config stays null when there is
        // no such row.
        try (Stream<JsonObject> selectStream = MigrationEntitiesUtilsBetweenV13300AndBeyond.streamObjects(jdbcTemplate, "govern_configuration", "configuration_item_json", "configuration_item_id='custom-page-order'")) {
            config = selectStream.findAny()
                .orElse(null);
        }

        // Nothing changes in the page order when the configuration is missing or customPageIds is
        // not an array.
        if (config != null && config.has("customPageIds")) {
            JsonElement arrayElement = config.get("customPageIds");
            if (arrayElement.isJsonArray()) {
                JsonArray array = arrayElement.getAsJsonArray();
                // Only string entries are kept, so any non-string element is dropped when the
                // array is rebuilt below.
                List<String> customPageIds = IntStream.range(0, array.size())
                    .mapToObj(array::get)
                    .filter(je -> je.isJsonPrimitive() && je.getAsJsonPrimitive().isString())
                    .map(JsonElement::getAsString)
                    .collect(Collectors.toList());

                // Inserts the new page right after the model registry page, or at the end if that
                // page is absent. For example, [a, cp.system.model-registry, b] gives insertion
                // index 2 and results in [a, cp.system.model-registry, cp.system.gen-ai-registry,
                // b].
                customPageIds.add(
                    customPageIds.contains("cp.system.model-registry")
                        ? customPageIds.indexOf("cp.system.model-registry") + 1
                        : customPageIds.size(),
                    "cp.system.gen-ai-registry");

                // A new array replaces the old one, so the configuration keeps the filtered and
                // reordered list.
                JsonArray newArray = new JsonArray();
                customPageIds.forEach(newArray::add);
                config.add("customPageIds", newArray);

                MigrationEntitiesUtilsBetweenV13300AndBeyond.upsertGovernConfiguration(
                    jdbcTemplate,
                    config,
                    actionId,
                    migrationTS
                );
            }
        }
    }

    /**
     * Edits the given version JSON in place and returns the same object. It relabels the
     * govern_model field and lets it reference govern project items. Anything that lacks a
     * blueprint or version id, or belongs to another blueprint, comes back untouched.
     */
    public static JsonObject migrateGovernModelVersionBPVsReferenceToParentToAllowGovernProject(JsonObject bpv) {
        // normally we always have a blueprintId
        String blueprintId = MigrationJsonUtils.getStringSubpath(bpv, "id", "blueprintId").orElse(null);
        String versionId = MigrationJsonUtils.getStringSubpath(bpv, "id", "versionId").orElse(null);
        // Strings.equals here compares the blueprint id with the govern model version blueprint
        // id.
        if (blueprintId == null || versionId == null || !Strings.equals(blueprintId, "bp.system.govern_model_version")) {
            return bpv;
        }

        // Change label
        if (Strings.equals(MigrationJsonUtils.getStringSubpath(bpv, "fieldDefinitions", "govern_model", "label").orElse(null), "Governed model")) {
            // The label is replaced only when it still holds the exact default text, so a
            // customised label is kept.
            bpv.getAsJsonObject("fieldDefinitions")
                .getAsJsonObject("govern_model")
                .addProperty("label", "Governed parent item");
        }

        // Allow project
        Optional<JsonArray> allowedBPs = MigrationJsonUtils.getArraySubpath(bpv, "fieldDefinitions", "govern_model", "allowedBlueprints");
        // The project blueprint is added only when allowedBlueprints exists and lacks it, so
        // running this twice adds no duplicate.
        if (allowedBPs.isPresent() && !allowedBPs.get().contains(new JsonPrimitive("bp.system.govern_project"))) {
            allowedBPs.get().add(new JsonPrimitive("bp.system.govern_project"));
        }

        // Change label in the view
        Optional<JsonObject> views = MigrationJsonUtils.getObjectSubpath(bpv, "uiDefinition", "views");
        // View labels are rewritten through the recursive walk below, which edits the same JSON
        // tree.
        views.ifPresent(MigrationV13400::browseGovernModelFieldVCsFromViews);

        return bpv;
    }

    /**
     * Each entry of views is looked up by key for its viewComponent. Entries without an
     * object-valued viewComponent are skipped.
     */
    private static void browseGovernModelFieldVCsFromViews(JsonObject views) {
        for (String key : views.keySet()) {
            MigrationJsonUtils.getObjectSubpath(views, key, "viewComponent").ifPresent(MigrationV13400::browseGovernModelFields);
        }
    }

    /**
     * Walks a view component tree depth first, relabelling govern_model reference fields and
     * descending into container layouts.
     */
    private static void browseGovernModelFields(JsonObject viewComponent) {
        String type = MigrationJsonUtils.getStringSubpath(viewComponent, "type").orElse(null);

        String fieldId = MigrationJsonUtils.getStringSubpath(viewComponent, "fieldId").orElse(null);
        String label = MigrationJsonUtils.getStringSubpath(viewComponent, "label").orElse(null);
        // A component is relabelled only when it is a card or table reference field on
        // govern_model and still carries the exact default label.
        if (StringUtils.equals("govern_model", fieldId) && (StringUtils.equals("card-reference-field", type) || StringUtils.equals("table-reference-field", type))
            && StringUtils.equals("Governed model", label)) {
            viewComponent.addProperty("label", "Governed parent item");
        } else if (StringUtils.equals("container", type)) {
            // Containers recurse into their layout.viewComponents; non-object entries in that
            // array are skipped.
            MigrationJsonUtils.getArraySubpath(viewComponent, "layout", "viewComponents")
                .ifPresent(vcs -> vcs.forEach(vc -> {
                    if (vc.isJsonObject()) {
                        browseGovernModelFields(vc.getAsJsonObject());
                    }
                }));
        }
    }
}
