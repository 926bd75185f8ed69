/*
 * A governance status paired with an optional blueprint version id, defaulting to DISABLED with no
 * blueprint, and compared by value.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.Objects;

import javax.annotation.Nullable;

public class AutoGovernanceConfiguration {
    public AutoGovernanceStatus status = AutoGovernanceStatus.DISABLED;
    @Nullable
    public BlueprintVersionId blueprintVersionId;

    /**
     * Equal to a freshly constructed instance, since both have status DISABLED and a null
     * blueprint version id.
     */
    public static AutoGovernanceConfiguration buildDisabled() {
        return build(AutoGovernanceStatus.DISABLED, null);
    }
    public static AutoGovernanceConfiguration build(AutoGovernanceStatus status, BlueprintVersionId blueprintVersionId) {
        AutoGovernanceConfiguration autoGovernanceConfiguration = new AutoGovernanceConfiguration();
        autoGovernanceConfiguration.status = status;
        autoGovernanceConfiguration.blueprintVersionId = blueprintVersionId;
        return autoGovernanceConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of any subclass is never equal to a base
        // instance.
        if (o == null || getClass() != o.getClass()) return false;
        AutoGovernanceConfiguration that = (AutoGovernanceConfiguration) o;
        // Status is an enum, so identity comparison suffices; Objects.equals treats two null
        // blueprint version ids as equal.
        return status == that.status && Objects.equals(blueprintVersionId, that.blueprintVersionId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps the equals/hashCode
        // contract.
        return Objects.hash(status, blueprintVersionId);
    }
}
