/*
 * Stores artifacts and their sign-offs as JSON rows and reads them back together with their
 * blueprint version. getArtifact loads the artifact, its sign-offs ordered by step, and the
 * enriched blueprint version from the blueprints service, then builds the enriched artifact.
 * storeArtifact writes the artifact, replaces all of its sign-offs, and returns getArtifact's
 * result, so callers get what the database now holds.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Keeps the artifact in the artifacts table and its sign-offs in the signoffs table. The role
 * assignments and the details of an artifact have no table here: they are read back empty.
 */
@Service
public class ArtifactsDataService implements IArtifactsDataService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Override
    public EnrichedArtifact getArtifact(String artifactId) throws IOException {
        // With several rows for one id the first is kept; with none a DataStoreIOException is
        // thrown.
        Artifact artifact = jdbcTemplate.query("SELECT artifact_json FROM artifacts WHERE artifact_id = ?",
                        (rs, rowNum) -> JSON.parse(rs.getString(1), Artifact.class), artifactId)
                .stream().findFirst().orElseThrow(() -> new DataStoreIOException("Artifact not found: " + artifactId));
        List<Signoff> signoffs = jdbcTemplate.query("SELECT signoff_json FROM signoffs WHERE signoff_artifact_id = ? ORDER BY signoff_step_id",
                (rs, rowNum) -> JSON.parse(rs.getString(1), Signoff.class), artifactId);
        // Throws through the blueprints service when the artifact's blueprint version or its
        // blueprint is not stored.
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(artifact.blueprintVersionId);
        return EnrichedArtifact.build(enrichedBlueprintVersion.blueprint, enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace, enrichedBlueprintVersion.blueprintRoleAssignments, null,
                enrichedBlueprintVersion.blueprintPermissions, artifact, signoffs, EnrichedArtifactDetails.build(null, null, null));
    }

    /**
     * On creation an artifact with the same id is an error; otherwise the artifact must be stored.
     * Its sign-offs replace the stored ones.
     */
    @Override
    public EnrichedArtifact storeArtifact(EnrichedArtifact enrichedArtifact, boolean isCreation) throws IOException {
        String artifactId = enrichedArtifact.artifact.id;
        String artifactJson = JSON.json(enrichedArtifact.artifact);
        if (isCreation) {
            jdbcTemplate.update("INSERT INTO artifacts(artifact_json) VALUES(?::jsonb)", artifactJson);
        } else if (jdbcTemplate.update("UPDATE artifacts SET artifact_json = ?::jsonb WHERE artifact_id = ?", artifactJson, artifactId) == 0) {
            // An update touching zero rows means no stored artifact has this id.
            throw new DataStoreIOException("Artifact not found: " + artifactId);
        }
        // Sign-offs are deleted and reinserted rather than merged, so one absent from the given
        // list is gone after the store, and an empty list clears them all.
        jdbcTemplate.update("DELETE FROM signoffs WHERE signoff_artifact_id = ?", artifactId);
        for (Signoff signoff : enrichedArtifact.signoffs) {
            jdbcTemplate.update("INSERT INTO signoffs(signoff_json) VALUES(?::jsonb)", JSON.json(signoff));
        }
        // Reads back the stored state, so the result reflects the database rather than the object
        // passed in.
        return getArtifact(artifactId);
    }
}
