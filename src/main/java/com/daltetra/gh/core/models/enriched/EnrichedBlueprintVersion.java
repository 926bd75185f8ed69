/*
 * Groups a blueprint version with its blueprint, its optional trace, role assignments and
 * permissions, and a list of sign-off configurations.
 */
package com.daltetra.gh.core.models.enriched;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintPermissions;
import com.daltetra.gh.core.models.blueprints.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A blueprint version with its blueprint and what the artifacts built on it take from both.
 */
public class EnrichedBlueprintVersion {
    public Blueprint blueprint;
    public BlueprintVersion blueprintVersion;
    @Nullable
    public BlueprintVersionTrace blueprintVersionTrace;
    @Nullable
    public BlueprintRoleAssignments blueprintRoleAssignments;
    @Nullable
    public BlueprintPermissions blueprintPermissions;
    /**
     * Starts empty rather than null, so callers can iterate or add without a check.
     */
    public List<SignoffConfiguration> signoffsConfigurations = new ArrayList<>();
}
