/*
 * Defines the fixed catalogue of system-provided blueprints, each built from a blueprint ID, a
 * boolean flag and its default version IDs, and groups them into lookup maps keyed by blueprint
 * ID. The static predicates answer membership questions against those maps.
 * isArtifactsSystemLockEnabledForBlueprint reads the systemLocked field of the matching entry. All
 * maps are built during class initialization from constants declared above them.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static fields initialize in declaration order. Each constant must therefore be declared before
 * any map that streams it, and the sub-maps before SYSTEM_BLUEPRINT_BY_ID. A constant still null
 * at that point makes the key mapper throw, and the class fails to load.
 */
public class SystemProvidedConstants {
    /**
     * Default version shared by every single-version system blueprint. Cache lookups key on the
     * blueprint ID and the version ID, so each blueprint using it resolves to its own entry.
     */
    public static final String BLUEPRINT_VERSION_SYSTEM_DEFAULT = "bv.system.default";
    public static final String BLUEPRINT_VERSION_SYSTEM_DEFAULT_NAME = "Daltetra Standard";

    /**
     * These five version IDs are used only by DALTETRA_SAVED_MODEL_VERSION. Every other entry uses
     * the single shared default.
     */
    public static final String BLUEPRINT_VERSION_SYSTEM_SMV_PREDICTION = "bv.system.prediction";
    public static final String BLUEPRINT_VERSION_SYSTEM_SMV_CLUSTERING = "bv.system.clustering";
    public static final String BLUEPRINT_VERSION_SYSTEM_SMV_FINE_TUNING = "bv.system.fine_tuning";
    public static final String BLUEPRINT_VERSION_SYSTEM_SMV_AGENT = "bv.system.agent";
    public static final String BLUEPRINT_VERSION_SYSTEM_SMV_AUGMENTED = "bv.system.augmented";

    /*-- Basic blueprint items & managed by system --*/
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint USER =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.user", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    /**
     * USER, GROUP and GLOBAL_API_KEY belong to no grouping map and reach SYSTEM_BLUEPRINT_BY_ID
     * only through its explicit list.
     */
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GROUP =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.group", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GLOBAL_API_KEY =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.global_api_key", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    /**
     * These five Daltetra entries plus DALTETRA_SAVED_MODEL_VERSION form
     * DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.
     */
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint DALTETRA_PROJECT =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.daltetra_project", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint DALTETRA_BUNDLE =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.daltetra_bundle", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint DALTETRA_DATASET =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.daltetra_dataset", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint DALTETRA_SAVED_MODEL =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.daltetra_saved_model", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint DALTETRA_RETRIEVABLE_KNOWLEDGE =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.daltetra_retrievable_knowledge", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    /**
     * Built through the base build with a Guava HashSet of version IDs instead of the
     * single-version builder. This makes it the only multi-version system blueprint here.
     */
    public static final SystemProvidedEnrichedBlueprint DALTETRA_SAVED_MODEL_VERSION =
            SystemProvidedEnrichedBlueprint.build("bp.system.daltetra_saved_model_version", true, Sets.newHashSet(
                    BLUEPRINT_VERSION_SYSTEM_SMV_PREDICTION,
                    BLUEPRINT_VERSION_SYSTEM_SMV_CLUSTERING,
                    BLUEPRINT_VERSION_SYSTEM_SMV_FINE_TUNING,
                    BLUEPRINT_VERSION_SYSTEM_SMV_AGENT,
                    BLUEPRINT_VERSION_SYSTEM_SMV_AUGMENTED));

    /**
     * BUSINESS_INITIATIVE belongs to no grouping map and, like USER, is added directly to
     * SYSTEM_BLUEPRINT_BY_ID.
     */
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint BUSINESS_INITIATIVE =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.business_initiative", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GOVERN_PROJECT =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.govern_project", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GOVERN_BUNDLE =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.govern_bundle", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    /**
     * GOVERN_DATASET is the only govern entry built with true as its second argument; the other
     * four govern entries pass false.
     */
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GOVERN_DATASET =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.govern_dataset", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GOVERN_MODEL =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.govern_model", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint GOVERN_MODEL_VERSION =
            SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.govern_model_version", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    /**
     * The four deployer entries make up DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID and, through it,
     * feed SYSTEM_BLUEPRINT_BY_ID.
     */
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint API_DEPLOYER_INFRA =
        SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.api_deployer_infrastructure", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint PROJECT_DEPLOYER_INFRA =
        SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.project_deployer_infrastructure", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint  API_DEPLOYER_DEPLOYMENT =
        SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.api_deployer_deployment", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
    public static final SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint  PROJECT_DEPLOYER_DEPLOYMENT =
        SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint.build("bp.system.project_deployer_deployment", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

    /* System blueprints indexed by blueprint id */
    public static final Map<String, SystemProvidedEnrichedBlueprint> DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(DALTETRA_PROJECT, DALTETRA_BUNDLE, DALTETRA_DATASET,
            DALTETRA_SAVED_MODEL, DALTETRA_RETRIEVABLE_KNOWLEDGE, DALTETRA_SAVED_MODEL_VERSION).collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key. Every blueprint ID within
     * one map must therefore be distinct, or class initialization fails.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> GOVERN_SYSTEM_BLUEPRINT_BY_ID = Stream.of(GOVERN_PROJECT, GOVERN_BUNDLE, GOVERN_DATASET,
            GOVERN_MODEL, GOVERN_MODEL_VERSION).collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    public static final Map<String, SystemProvidedEnrichedBlueprint> DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(API_DEPLOYER_INFRA, PROJECT_DEPLOYER_INFRA, API_DEPLOYER_DEPLOYMENT, PROJECT_DEPLOYER_DEPLOYMENT)
                                                                                                                    .collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    /**
     * This map mixes Daltetra and govern items. The two maps below split it by origin.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(DALTETRA_BUNDLE, GOVERN_BUNDLE, DALTETRA_SAVED_MODEL_VERSION, GOVERN_MODEL_VERSION)
                                                                                                                        .collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    /**
     * Together these two maps hold exactly the four entries of
     * DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID. A new deployable must be added to the combined map
     * and to one of these two.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(GOVERN_BUNDLE, GOVERN_MODEL_VERSION)
                                                                                                                                     .collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    public static final Map<String, SystemProvidedEnrichedBlueprint> DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(DALTETRA_BUNDLE, DALTETRA_SAVED_MODEL_VERSION)
                                                                                                                                       .collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    /**
     * Concatenates four explicit entries with the values of the project-item, govern and deployer
     * maps, giving 4 + 6 + 5 + 4 = 19 entries. The deployable maps are left out because their
     * entries already arrive through the project and govern maps. The explicit type argument makes
     * the first stream's element type the base type, matching the other streams for flatMap.
     * Because toMap rejects duplicates, a blueprint ID may appear in only one of the four sources.
     */
    public static final Map<String, SystemProvidedEnrichedBlueprint> SYSTEM_BLUEPRINT_BY_ID = Stream.of(Stream.<SystemProvidedEnrichedBlueprint>of(USER, GROUP, GLOBAL_API_KEY, BUSINESS_INITIATIVE),
            DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values().stream(),
            GOVERN_SYSTEM_BLUEPRINT_BY_ID.values().stream(),
            DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values().stream())
            .flatMap(Function.identity())
            .collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

    public static final String USER_GROUPS_FIELD_ID = "groups";

    /**
     * Unknown IDs return false; for example, a user-defined blueprint ID finds no entry and counts
     * as unlocked. SystemArtifactService relies on this to undo blueprint switches that involve
     * non-system blueprints.
     */
    public static boolean isArtifactsSystemLockEnabledForBlueprint(String blueprintId) {
        SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SYSTEM_BLUEPRINT_BY_ID.get(blueprintId);
        return systemProvidedEnrichedBlueprint != null && systemProvidedEnrichedBlueprint.systemLocked;
    }

    /**
     * Checks only the five govern entries. For example, bp.system.govern_bundle is true here, in
     * isGovernDeployableBlueprint and in isDeployableBlueprint.
     */
    public static boolean isGovernBlueprint(String blueprintId) {
        return GOVERN_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
    }

    public static boolean isGovernDeployableBlueprint(String blueprintId) {
        return GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
    }

    /**
     * For example, bp.system.daltetra_saved_model_version is true here and in
     * isDeployableBlueprint. bp.system.daltetra_saved_model is false here, since only the bundle
     * and saved model version entries are in this map.
     */
    public static boolean isDaltetraDeployableBlueprint(String blueprintId) {
        return DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
    }

    /**
     * Includes the saved model version entry but not the deployer entries, which have their own
     * map.
     */
    public static boolean isDaltetraProjectItemBlueprint(String blueprintId) {
        return DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
    }

    /**
     * Covers both Daltetra and govern deployables, bundles and model versions.
     */
    public static boolean isDeployableBlueprint(String blueprintID) { return DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintID);}
}
