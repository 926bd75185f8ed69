package com.daltetra.gh.core.services.dss;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_DATASET;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_PROJECT;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_BUNDLE;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_DATASET;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_MODEL_VERSION;
import static com.daltetra.gh.core.services.system.SystemProvidedConstants.GOVERN_PROJECT;

/**
 * Field ids and blueprint mappings that connect items synced from Daltetra nodes to their Govern
 * artifacts. Several constants share one string value, so renaming a value changes every key that
 * holds it.
 */
public class DSSIntegrationConstants {

    /** Daltetra fields **/

    public static final String KEY_NODE_ID = "node_id";
    /**
     * A project is identified by this key together with the node id, since the search filters
     * always match both fields.
     */
    public static final String KEY_DALTETRA_PROJECT_KEY = "project_key";

    public static final String KEY_DALTETRA_AUTOMATION_NODE = "automation_node";

    public static final String KEY_DALTETRA_CREATION_DATE = "creation_date";

    public static final String KEY_DALTETRA_GOVERNED_BY = "governed_by";

    /**
     * These keep the node and project an item came from, apart from the node_id and project_key
     * fields that locate it.
     */
    public static final String KEY_DALTETRA_ORIGINAL_NODE_ID = "original_node_id";
    public static final String KEY_DALTETRA_ORIGINAL_PROJECT_KEY = "original_project_key";

    /** DSS project fields **/

    public static final String KEY_DALTETRA_BUNDLES = "daltetra_bundles";
    /**
     * Fields on a project artifact that list its child items, one field per kind of item.
     */
    public static final String KEY_DALTETRA_SAVED_MODELS = "daltetra_saved_models";
    public static final String KEY_DALTETRA_AUGMENTED_MODEL_VERSIONS = "daltetra_augmented_model_versions";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGES = "daltetra_retrievable_knowledges";
    public static final String KEY_DALTETRA_DATASETS = "daltetra_datasets";
    public static final String KEY_PROJECT_APPLICATION_TEMPLATE = "project_application_template";
    public static final String KEY_PROJECT_APPLICATION_INSTANCES = "project_application_instances";

    /** Bundle fields **/

    public static final String KEY_DALTETRA_BUNDLE_ID = "bundle_id";

    /**
     * Bundles, datasets, saved models and retrievable knowledges all point to their project
     * through the same field id, "daltetra_project".
     */
    public static final String KEY_DALTETRA_BUNDLE_PARENT = "daltetra_project";

    /** Dataset fields **/

    public static final String KEY_DALTETRA_DATASET_NAME = "dataset_name";

    public static final String KEY_DALTETRA_DATASET_PARENT ="daltetra_project";

    /** Saved model fields **/

    public static final String KEY_DALTETRA_SAVED_MODEL_ID = "saved_model_id";
    public static final String KEY_DALTETRA_SAVED_MODEL_PARENT ="daltetra_project";
    /**
     * This has the same value as KEY_DEPLOYMENT_DALTETRA_SAVED_MODEL_VERSIONS, so both name one
     * field id.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";

    /** Retrievable knowledge fields **/

    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID = "retrievable_knowledge_id";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_PARENT ="daltetra_project";

    /** Saved model version fields **/

    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_ID = "full_model_version_id";

    /** Saved model version parent fields **/

    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_PARENT = "daltetra_saved_model";
    /**
     * A saved model version holds a link to its saved model and also a direct link to its project.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_PARENT_PRJ = "daltetra_project";

    /** Augmented model version fields **/

    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_LLM_ID = "llm_id";

    /** Custom metrics fields **/

    public static final String KEY_CUSTOM_METRIC_NAMES = "custom_metric_names";
    /**
     * The names, initial values, initial std values and evaluation values are separate fields.
     * Code that reads them together has to keep them aligned.
     */
    public static final String KEY_CUSTOM_METRIC_INITIAL_VALUES = "custom_metric_initial_values";
    public static final String KEY_CUSTOM_METRIC_INITIAL_STD_VALUES = "custom_metric_initial_std_values";
    public static final String KEY_CUSTOM_METRIC_EVALUATION_VALUES = "custom_metric_evaluation_values";


    /** Governable item fields **/

    public static final String KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS = "hidden_in_governable_items_table";
    /**
     * Link from a Govern artifact to the Daltetra item that it governs.
     */
    public static final String KEY_GOVERN_DALTETRA_ITEM = "daltetra_item";
    public static final String KEY_GOVERN_PROJECT_BUNDLES = "govern_bundles";
    public static final String KEY_GOVERN_PROJECT_MODELS = "govern_models";
    public static final String KEY_GOVERN_PROJECT_AUGMENTED_MODEL_VERSIONS = "govern_augmented_model_versions";

    /**
     * Govern projects sit under a business initiative. Govern bundles, datasets and models sit
     * under a Govern project, and model versions sit under a Govern model.
     */
    public static final String KEY_GOVERN_PROJECT_PARENT ="business_initiative";
    public static final String KEY_GOVERN_BUNDLE_PARENT ="govern_project";
    public static final String KEY_GOVERN_DATASET_PARENT = "govern_project";
    public static final String KEY_GOVERN_MODEL_PARENT = "govern_project";

    public static final String KEY_GOVERN_MODEL_VERSIONS = "govern_model_versions";

    public static final String KEY_GOVERN_MODEL_VERSION_PARENT = "govern_model";

    /** Business initiative | Governable item fields **/
    public static final String GOVERN_ITEM_WORKFLOW_VALIDATION_STEP_ID = "review";
    /**
     * Step ids of the workflow, compared against workflow step ids and not shown in the UI.
     */
    public static final String GOVERN_ITEM_WORKFLOW_PRODUCTION_STEP_ID = "production";

    /** Project deployer infrastructure fields **/
    public static final String KEY_PROJECT_DEPLOYER_INFRA_ID = "infrastructure_id";

    /** API deployer infrastructure fields **/
    public static final String KEY_API_DEPLOYER_INFRA_ID = "infrastructure_id";

    /** Project deployer deployment fields **/
    public static final String KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID = "deployment_id";

    /** API deployer deployment fields **/
    public static final String KEY_API_DEPLOYER_DEPLOYMENT_ID = "deployment_id";

    /** Deployment fields **/
    public static final String KEY_DEPLOYMENT_DALTETRA_BUNDLE = "daltetra_bundle";
    public static final String KEY_DEPLOYMENT_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";

    /** Deployment parent fields **/
    public static final String KEY_DEPLOYER_INFRASTRUCTURE = "infrastructure";
    /**
     * The infra id keys for the project deployer and the API deployer are both
     * "infrastructure_id", so one field id serves both kinds of infrastructure.
     */
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_ID = "infrastructure_id";

    /** Deployables item fields **/
    public static final String KEY_DEPLOYABLE_ITEM_DEPLOYMENTS = "deployments";

    //Deployer infrastructure fields

    public static final String KEY_DEPLOYER_INFRASTRUCTURE_STAGE = "stage";


    /**
     * Maps each Daltetra system blueprint to the Govern blueprint that governs it. Retrievable
     * knowledge and the deployer blueprints have no entry. ImmutableMap rejects a duplicate key at
     * build time and keeps this order when iterated.
     */
    public static final Map<SystemProvidedEnrichedBlueprint, SystemProvidedEnrichedBlueprint> DALTETRA_TO_GOVERN_SYSTEM_BP_MAP =
            ImmutableMap.<SystemProvidedEnrichedBlueprint, SystemProvidedEnrichedBlueprint>builder()
                    .put(DALTETRA_PROJECT, GOVERN_PROJECT)
                    .put(DALTETRA_BUNDLE, GOVERN_BUNDLE)
                    .put(DALTETRA_DATASET, GOVERN_DATASET)
                    .put(DALTETRA_SAVED_MODEL, GOVERN_MODEL)
                    .put(DALTETRA_SAVED_MODEL_VERSION, GOVERN_MODEL_VERSION)
                    .build();
}
