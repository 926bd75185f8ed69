/*
 * Turns Daltetra item identifiers into lists of artifact filters that find the matching Govern
 * artifacts. Every list starts with a blueprint filter and a node_id equality filter, built by
 * buildFilters. The project-level overload adds a project_key filter, and the visit methods append
 * item-specific equality or blueprint-version filters. Two visitors choose the filters for each
 * identifier type: ProjectItemAndSubItemsQueryBuilder handles project items and rejects deployer
 * identifiers, and DeployerItemQueryBuilder does the reverse. After a visit, the caller reads the
 * visitor's artifactFilters field.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAugmentedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterFieldConditionType;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_API_DEPLOYER_DEPLOYMENT_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_API_DEPLOYER_INFRA_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_BUNDLE_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_DATASET_NAME;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_PROJECT_KEY;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_VERSION_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_VERSION_LLM_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_NODE_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_PROJECT_DEPLOYER_INFRA_ID;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.API_DEPLOYER_INFRA;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_DATASET;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.PROJECT_DEPLOYER_INFRA;
import static com.daltetra.gh.core.services.validation.utils.ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier;
import static com.daltetra.gh.core.services.validation.utils.ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier;

/**
 * Builds artifact search filters that locate the Govern-side copies of Daltetra items. A caller
 * presumably combines the filters so that all of them apply.
 */
public class DSSIntegrationArtifactsSearchQueryBuilder {
    /**
     * Passes a fresh empty list, so the result holds exactly the blueprint filter and the node
     * filter.
     */
    public static List<ArtifactFilter> buildFilters(String nodeId, List<SystemProvidedEnrichedBlueprint> blueprints) {
        return buildFilters(nodeId, blueprints, Lists.newArrayList());
    }

    /**
     * Filter order is fixed: blueprint first, then node_id, then the extra filters in their given
     * order. The result is a new list, and additionalFilters is only read.
     */
    public static List<ArtifactFilter> buildFilters(String nodeId, List<SystemProvidedEnrichedBlueprint> blueprints, List<ArtifactFilter> additionalFilters){
        List<ArtifactFilter> filters = Lists.newArrayList();
        filters.add(buildBlueprintFilter(blueprints));
        // negateCondition and canBeReference are both false here, as they are in every call in
        // this file.
        filters.add(buildFieldValueArtifactFilter(KEY_NODE_ID, nodeId, false, false));
        filters.addAll(additionalFilters);
        return filters;
    }

    /**
     * The visitors pass dataset, bundle, saved model, retrievable knowledge and model version
     * identifiers to this overload, so those types are DSSProjectIdentifier subtypes whose nodeId
     * and projectKey feed the two scoping filters. Example: a dataset named sales in project P on
     * node n1 yields [blueprint in {dataset}, node_id = n1, project_key = P, dataset_name =
     * sales].
     */
    public static List<ArtifactFilter> buildFilters(DSSProjectIdentifier dssProjectIdentifier, List<SystemProvidedEnrichedBlueprint> blueprints, List<ArtifactFilter> additionalFilters){
        List<ArtifactFilter> filters = Lists.newArrayList();
        filters.add(buildBlueprintFilter(blueprints));
        filters.add(buildFieldValueArtifactFilter(KEY_NODE_ID, dssProjectIdentifier.nodeId, false, false));
        filters.add(buildFieldValueArtifactFilter(KEY_DALTETRA_PROJECT_KEY, dssProjectIdentifier.projectKey, false, false));
        filters.addAll(additionalFilters);
        return filters;
    }

    /**
     * Varargs form; Arrays.asList wraps the array so the list form can map it.
     */
    public static ArtifactFilter buildBlueprintFilter(SystemProvidedEnrichedBlueprint... blueprints){
        return buildBlueprintFilter(Arrays.asList(blueprints));
    }

    /**
     * Matches on blueprint ids only, one id per given blueprint in input order, with duplicates
     * kept.
     */
    public static ArtifactFilter buildBlueprintFilter(List<SystemProvidedEnrichedBlueprint> blueprints){
        List<String> blueprintIds = blueprints.stream().map(systemBlueprint -> systemBlueprint.blueprintId).collect(Collectors.toList());
        return ArtifactFilter.BlueprintsArtifactFilter.build(blueprintIds);
    }

    /**
     * Always builds an EQUALS condition, so values must match exactly. Watch the argument order:
     * this method takes the field id first, but build receives the value first and the field id
     * second, then the negation flag, a fixed true, and canBeReference.
     */
    public static ArtifactFilter buildFieldValueArtifactFilter(String fieldId, String condition, boolean negateCondition, boolean canBeReference){
        return ArtifactFilter.FieldValueArtifactFilter.build(ArtifactFilterFieldConditionType.EQUALS, condition, fieldId, negateCondition, true, canBeReference);
    }

    /**
     * Visitor for identifiers that live inside a project. Each visit replaces artifactFilters
     * instead of appending to it, so reusing one instance for two identifiers keeps only the
     * second result. Before any visit, the field is an empty list.
     */
    public static class ProjectItemAndSubItemsQueryBuilder implements IDSSItemIdentifierVisitor {
        public List<ArtifactFilter> artifactFilters = new ArrayList<>();

        @Override
        public void visit(DSSProjectIdentifier dssProjectIdentifier) {
            // Uses every value of DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID, copied into a
            // list because buildFilters takes a List. No item filter is added, so any artifact of
            // those blueprints in this project on this node matches.
            this.artifactFilters = buildFilters(dssProjectIdentifier, Lists.newArrayList(DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()), Collections.emptyList());
        }

        @Override
        public void visit(DSSDatasetIdentifier dssDatasetIdentifier) {
            // A dataset is matched by its name within the project; dataset_name is the only
            // item-specific check.
            List<ArtifactFilter> datasetNameFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_DATASET_NAME, dssDatasetIdentifier.datasetName, false, false));
            this.artifactFilters = buildFilters(dssDatasetIdentifier, Collections.singletonList(DALTETRA_DATASET), datasetNameFilter);
        }

        @Override
        public void visit(DSSBundleIdentifier dssBundleIdentifier) {
            List<ArtifactFilter> bundleIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_BUNDLE_ID, dssBundleIdentifier.bundleId, false, false));
            this.artifactFilters = buildFilters(dssBundleIdentifier, Collections.singletonList(DALTETRA_BUNDLE), bundleIdFilter);
        }

        @Override
        public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
            List<ArtifactFilter> savedModelIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_ID, dssSavedModelIdentifier.savedModelId, false, false));
            // Both the saved model blueprint and the saved model version blueprint are allowed.
            // Version artifacts whose saved_model_id equals this id therefore match along with the
            // model itself.
            this.artifactFilters = buildFilters(dssSavedModelIdentifier, Lists.newArrayList(DALTETRA_SAVED_MODEL, DALTETRA_SAVED_MODEL_VERSION), savedModelIdFilter);
        }

        @Override
        public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
            List<ArtifactFilter> retrievableKnowledgeIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID, dssRetrievableKnowledgeIdentifier.retrievableKnowledgeId, false, false));
            this.artifactFilters = buildFilters(dssRetrievableKnowledgeIdentifier,Lists.newArrayList(DALTETRA_RETRIEVABLE_KNOWLEDGE), retrievableKnowledgeIdFilter);
        }

        @Override
        public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
            // Limits the version blueprint to four of its blueprint versions, looked up by id. The
            // augmented blueprint version is not among them; the augmented visit selects it, so
            // these two visits pick disjoint blueprint-version sets on the same blueprint.
            ArtifactFilter blueprintVersionIdFilter = ArtifactFilter.BlueprintVersionsArtifactFilter.build(Lists.newArrayList(DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.prediction"),
                                                                                                    DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.clustering"),
                                                                                                    DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.fine_tuning"),
                                                                                                    DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.agent")));
            // Six filters result: blueprint, node_id, project_key, the blueprint-version filter,
            // saved_model_id, and the full version id, whose field id is full_model_version_id.
            this.artifactFilters = buildFilters(dssSavedModelVersionIdentifier,
                    Collections.singletonList(DALTETRA_SAVED_MODEL_VERSION),
                    Lists.newArrayList(blueprintVersionIdFilter, DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_ID, dssSavedModelVersionIdentifier.savedModelId, false, false), DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_VERSION_ID, dssSavedModelVersionIdentifier.fullModelVersionId, false, false))
            );
        }

        @Override
        public void visit(DSSAugmentedModelVersionIdentifier dssAugmentedModelVersionIdentifier) {
            // Uses the same blueprint as a saved model version, told apart only by the augmented
            // blueprint version. The item is then matched by llm_id, with no saved_model_id
            // filter.
            ArtifactFilter blueprintVersionIdFilter = ArtifactFilter.BlueprintVersionsArtifactFilter.build(Lists.newArrayList(DALTETRA_SAVED_MODEL_VERSION.findByVersionId("bv.system.augmented")));
            this.artifactFilters = buildFilters(dssAugmentedModelVersionIdentifier,
                    Collections.singletonList(DALTETRA_SAVED_MODEL_VERSION),
                    Lists.newArrayList(blueprintVersionIdFilter, DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_VERSION_LLM_ID, dssAugmentedModelVersionIdentifier.llmId, false, false))
            );
        }

        /**
         * Deployer identifiers carry no project scope, so all four deployer visits pass the
         * identifier to throwIllegalArgumentExceptionForDeployerIdentifier and build no filter.
         */
        @Override
        public void visit(DSSAPIDeployerInfraIdentifier dssItemIdentifier) {
            throwIllegalArgumentExceptionForDeployerIdentifier(dssItemIdentifier);
        }

        @Override
        public void visit(DSSAPIDeployerDeploymentIdentifier dssItemIdentifier) {
            throwIllegalArgumentExceptionForDeployerIdentifier(dssItemIdentifier);
        }

        @Override
        public void visit(DSSProjectDeployerInfraIdentifier dssItemIdentifier) {
            throwIllegalArgumentExceptionForDeployerIdentifier(dssItemIdentifier);
        }

        @Override
        public void visit(DSSProjectDeployerDeploymentIdentifier dssItemIdentifier) {
            throwIllegalArgumentExceptionForDeployerIdentifier(dssItemIdentifier);
        }
    }

    /**
     * Mirror of the visitor above. The seven project-scoped identifier kinds go to
     * throwIllegalArgumentExceptionForProjectIdentifier, and, as above, each visit replaces
     * artifactFilters.
     */
    public static class DeployerItemQueryBuilder implements IDSSItemIdentifierVisitor {
        public List<ArtifactFilter> artifactFilters = new ArrayList<>();

        @Override
        public void visit(DSSProjectIdentifier dssProjectIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssProjectIdentifier);
        }

        @Override
        public void visit(DSSDatasetIdentifier dssDatasetIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssDatasetIdentifier);
        }

        @Override
        public void visit(DSSBundleIdentifier dssBundleIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssBundleIdentifier);
        }

        @Override
        public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssSavedModelIdentifier);
        }

        @Override
        public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssRetrievableKnowledgeIdentifier);
        }

        @Override
        public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssSavedModelVersionIdentifier);
        }

        @Override
        public void visit(DSSAugmentedModelVersionIdentifier dssAugmentedModelVersionIdentifier) {
            throwIllegalArgumentExceptionForProjectIdentifier(dssAugmentedModelVersionIdentifier);
        }

        @Override
        public void visit(DSSAPIDeployerInfraIdentifier dssItemIdentifier) {
            List<ArtifactFilter> infraIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_API_DEPLOYER_INFRA_ID, dssItemIdentifier.infraId, false, false));
            // Deployer items are scoped by node only, through the nodeId overload, with no
            // project_key filter. API and project deployer infrastructures share the field id
            // infrastructure_id, so only the blueprint filter keeps an API infra id from matching
            // a project deployer infra.
            this.artifactFilters = buildFilters(dssItemIdentifier.nodeId, Collections.singletonList(API_DEPLOYER_INFRA), infraIdFilter);
        }

        @Override
        public void visit(DSSAPIDeployerDeploymentIdentifier dssItemIdentifier) {
            List<ArtifactFilter> deploymentIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_API_DEPLOYER_DEPLOYMENT_ID, dssItemIdentifier.deploymentId, false, false));
            // deployment_id is also the field id for project deployer deployments, so only
            // API_DEPLOYER_DEPLOYMENT in the blueprint filter separates the two.
            this.artifactFilters = buildFilters(dssItemIdentifier.nodeId, Collections.singletonList(API_DEPLOYER_DEPLOYMENT), deploymentIdFilter);
        }

        @Override
        public void visit(DSSProjectDeployerInfraIdentifier dssItemIdentifier) {
            List<ArtifactFilter> infraIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_PROJECT_DEPLOYER_INFRA_ID, dssItemIdentifier.infraId, false, false));
            this.artifactFilters = buildFilters(dssItemIdentifier.nodeId, Collections.singletonList(PROJECT_DEPLOYER_INFRA), infraIdFilter);
        }

        @Override
        public void visit(DSSProjectDeployerDeploymentIdentifier dssItemIdentifier) {
            List<ArtifactFilter> deploymentIdFilter = Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID, dssItemIdentifier.deploymentId, false, false));
            // Same shape as the API deployment case, with PROJECT_DEPLOYER_DEPLOYMENT as the only
            // allowed blueprint.
            this.artifactFilters = buildFilters(dssItemIdentifier.nodeId, Collections.singletonList(PROJECT_DEPLOYER_DEPLOYMENT), deploymentIdFilter);
        }
    }
}
