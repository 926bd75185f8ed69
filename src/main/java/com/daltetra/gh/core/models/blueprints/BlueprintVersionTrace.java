package com.daltetra.gh.core.models.blueprints;

import javax.annotation.Nullable;

/**
 * Where a blueprint version stands (ACTIVE for a provided version) and which version it came from.
 */
public class BlueprintVersionTrace {
    public BlueprintVersionId blueprintVersionId;
    public String status;
    /**
     * May be null, so check it before following it.
     */
    @Nullable
    public BlueprintVersionId originVersionId;
}
