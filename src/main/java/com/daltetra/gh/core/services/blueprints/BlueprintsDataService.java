/*
 * Reads blueprint versions and the parts attached to them from JSON columns. getBlueprintVersion
 * runs one query per part, keyed by blueprint id alone or by blueprint and version id, and fills
 * an EnrichedBlueprintVersion. listBlueprintVersions gathers the ids first and then calls
 * getBlueprintVersion for each, so n versions cost 1 + 6n queries. findOne and query share one
 * helper that formats column, table and condition into the SQL and binds only the values.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintPermissions;
import com.daltetra.gh.core.models.blueprints.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class BlueprintsDataService implements IBlueprintsDataService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The version and its blueprint must be stored; the trace, role assignments and permissions
     * are null when they are not.
     */
    @Override
    public EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        String blueprintId = blueprintVersionId.blueprintId;
        String versionId = blueprintVersionId.versionId;
        EnrichedBlueprintVersion enrichedBlueprintVersion = new EnrichedBlueprintVersion();
        // The version is read before the blueprint, so when both are missing the error names the
        // version.
        enrichedBlueprintVersion.blueprintVersion = findOne(BlueprintVersion.class, "blueprint_version_json", "blueprint_versions",
                "blueprint_version_blueprint_id = ? AND blueprint_version_version_id = ?", blueprintId, versionId)
                .orElseThrow(() -> new DataStoreIOException("Blueprint version not found: " + blueprintVersionId));
        // The blueprint is keyed by blueprint id alone and is shared by all its versions.
        enrichedBlueprintVersion.blueprint = findOne(Blueprint.class, "blueprint_json", "blueprints", "blueprint_id = ?", blueprintId)
                .orElseThrow(() -> new DataStoreIOException("Blueprint not found: " + blueprintId));
        enrichedBlueprintVersion.blueprintVersionTrace = findOne(BlueprintVersionTrace.class, "blueprint_version_trace_json", "blueprint_version_traces",
                "blueprint_version_trace_blueprint_id = ? AND blueprint_version_trace_version_id = ?", blueprintId, versionId).orElse(null);
        // Role assignments and permissions are keyed by blueprint only, so every version of one
        // blueprint gets the same ones.
        enrichedBlueprintVersion.blueprintRoleAssignments = findOne(BlueprintRoleAssignments.class, "blueprint_role_assignments_json",
                "blueprint_role_assignments", "blueprint_role_assignments_blueprint_id = ?", blueprintId).orElse(null);
        enrichedBlueprintVersion.blueprintPermissions = findOne(BlueprintPermissions.class, "blueprint_permissions_json",
                "blueprint_permissions", "blueprint_permissions_blueprint_id = ?", blueprintId).orElse(null);
        // The condition carries its own ORDER BY, which works because query places it right after
        // WHERE; no configuration gives an empty list, not null.
        enrichedBlueprintVersion.signoffsConfigurations = query(SignoffConfiguration.class, "signoff_configuration_json", "signoff_configurations",
                "signoff_configuration_blueprint_id = ? AND signoff_configuration_version_id = ? ORDER BY signoff_configuration_step_id",
                blueprintId, versionId);
        return enrichedBlueprintVersion;
    }

    /**
     * The versions whose blueprint is stored.
     */
    @Override
    public List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException {
        // The inner join leaves out versions whose blueprint row is absent, which
        // getBlueprintVersion would reject.
        List<BlueprintVersionId> blueprintVersionIds = jdbcTemplate.query(
                "SELECT blueprint_version_blueprint_id, blueprint_version_version_id FROM blueprint_versions " +
                        "JOIN blueprints ON blueprint_id = blueprint_version_blueprint_id",
                (rs, rowNum) -> BlueprintVersionId.build(rs.getString(1), rs.getString(2)));
        List<EnrichedBlueprintVersion> enrichedBlueprintVersions = new ArrayList<>();
        // A blueprint removed between the listing query and this loop makes getBlueprintVersion
        // throw, failing the whole list.
        for (BlueprintVersionId blueprintVersionId : blueprintVersionIds) {
            enrichedBlueprintVersions.add(getBlueprintVersion(blueprintVersionId));
        }
        return enrichedBlueprintVersions;
    }

    private <T> Optional<T> findOne(Class<T> clazz, String jsonColumn, String table, String condition, Object... args) {
        // Keeps the first row only; these conditions do not sort, so with several matches the
        // database decides which one is kept.
        return query(clazz, jsonColumn, table, condition, args).stream().findFirst();
    }

    private <T> List<T> query(Class<T> clazz, String jsonColumn, String table, String condition, Object... args) {
        // The JSON is read from the first selected column, the only one selected.
        return jdbcTemplate.query(String.format("SELECT %s FROM %s WHERE %s", jsonColumn, table, condition),
                (rs, rowNum) -> JSON.parse(rs.getString(1), clazz), args);
    }
}
