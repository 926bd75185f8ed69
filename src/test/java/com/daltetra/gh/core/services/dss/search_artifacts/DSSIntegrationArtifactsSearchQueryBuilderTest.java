/*
 * Checks the artifact filters that the two query builders produce from DSS identifiers by
 * comparing their JSON form. The output is a blueprint filter first, then one equality filter per
 * identifying field in a fixed order. The project builder handles project items and model
 * versions, and tells augmented versions apart by blueprint version. The deployer builder handles
 * deployer items. Each builder throws on the other kind of identifier without adding filters.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAugmentedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.gh.core.models.search.ArtifactFilter;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DSSIntegrationArtifactsSearchQueryBuilderTest {
    /**
     * The JSON of an exact, case-sensitive, non-negated match on one field, with its keys in the
     * order the builders emit them.
     */
    private static String field(String fieldId, String value) {
        return "{\"conditionType\":\"EQUALS\",\"condition\":\"" + value + "\",\"fieldId\":\"" + fieldId
                + "\",\"negate\":false,\"caseSensitive\":true,\"canBeReference\":false}";
    }

    @Test
    void projectFiltersCoverAllProjectItemsOfTheNodeAndProject() {
        DSSProjectIdentifier project = new DSSProjectIdentifier();
        project.nodeId = "n1";
        project.projectKey = "P";
        DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder builder = new DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder();
        // A project identifier yields the project blueprint and the blueprints of items inside a
        // project, so one search matches the project and its sub-items.
        builder.visit(project);

        List<ArtifactFilter> filters = builder.artifactFilters;
        // Compared as sets, because the order of the blueprint ids is not asserted.
        assertEquals(Set.of("bp.system.daltetra_project", "bp.system.daltetra_bundle", "bp.system.daltetra_dataset", "bp.system.daltetra_saved_model",
                        "bp.system.daltetra_retrievable_knowledge", "bp.system.daltetra_saved_model_version"),
                Set.copyOf(((ArtifactFilter.BlueprintsArtifactFilter) filters.get(0)).blueprintIds));
        // After the blueprint filter come the node and then the project key.
        assertEquals("[" + field("node_id", "n1") + "," + field("project_key", "P") + "]", JSON.json(filters.subList(1, filters.size())));
    }

    @Test
    void modelVersionFiltersTellAugmentedVersionsApart() {
        DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder builder = new DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder();
        DSSSavedModelVersionIdentifier version = new DSSSavedModelVersionIdentifier();
        version.nodeId = "n1";
        version.projectKey = "P";
        version.savedModelId = "m1";
        version.fullModelVersionId = "m1-v2";
        // A saved model version yields, in order: the blueprint, node, project key, a blueprint
        // version filter at index 3, then the saved model id and the full version id.
        builder.visit(version);
        String json = JSON.json(builder.artifactFilters);
        assertTrue(json.startsWith("[{\"blueprintIds\":[\"bp.system.daltetra_saved_model_version\"]}," + field("node_id", "n1") + "," + field("project_key", "P") + ","), json);
        assertTrue(json.endsWith("," + field("saved_model_id", "m1") + "," + field("full_model_version_id", "m1-v2") + "]"), json);
        // The blueprint version filter lists four versions, none of them bv.system.augmented.
        assertEquals(Set.of("bv.system.prediction", "bv.system.clustering", "bv.system.fine_tuning", "bv.system.agent"),
                Set.copyOf(((ArtifactFilter.BlueprintVersionsArtifactFilter) builder.artifactFilters.get(3)).blueprintVersionIds.stream().map(id -> id.versionId).toList()));

        DSSAugmentedModelVersionIdentifier augmented = new DSSAugmentedModelVersionIdentifier();
        augmented.nodeId = "n1";
        augmented.projectKey = "P";
        augmented.llmId = "llm1";
        // The same builder is reused, and the exact equality below shows the earlier filters were
        // replaced, not appended to.
        builder.visit(augmented);
        // An augmented version matches only bv.system.augmented and is keyed by its llm id instead
        // of saved model fields.
        assertEquals("[{\"blueprintIds\":[\"bp.system.daltetra_saved_model_version\"]}," + field("node_id", "n1") + "," + field("project_key", "P") + ","
                + "{\"blueprintVersionIds\":[{\"blueprintId\":\"bp.system.daltetra_saved_model_version\",\"versionId\":\"bv.system.augmented\"}]}," + field("llm_id", "llm1") + "]", JSON.json(builder.artifactFilters));
    }

    @Test
    void deployerFiltersUseTheNodeAndTheirOwnBlueprint() {
        DSSAPIDeployerInfraIdentifier infra = new DSSAPIDeployerInfraIdentifier();
        infra.nodeId = "n2";
        infra.infraId = "i1";
        DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder builder = new DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder();
        // An API deployer infrastructure is filtered by its blueprint, its node and its
        // infrastructure id.
        builder.visit(infra);
        assertEquals("[{\"blueprintIds\":[\"bp.system.api_deployer_infrastructure\"]}," + field("node_id", "n2") + "," + field("infrastructure_id", "i1") + "]",
                JSON.json(builder.artifactFilters));
    }

    @Test
    void eachBuilderRefusesTheOtherKindOfIdentifier() {
        DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder projectBuilder = new DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder();
        // The project builder rejects a deployment identifier with IllegalArgumentException and
        // leaves its filter list empty.
        assertThrows(IllegalArgumentException.class, () -> projectBuilder.visit(new DSSProjectDeployerDeploymentIdentifier()));
        assertTrue(projectBuilder.artifactFilters.isEmpty());
        DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder deployerBuilder = new DSSIntegrationArtifactsSearchQueryBuilder.DeployerItemQueryBuilder();
        // Likewise, the deployer builder rejects a project identifier and adds no filter.
        assertThrows(IllegalArgumentException.class, () -> deployerBuilder.visit(new DSSProjectIdentifier()));
        assertTrue(deployerBuilder.artifactFilters.isEmpty());
    }
}
