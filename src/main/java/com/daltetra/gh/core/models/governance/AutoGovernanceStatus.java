/*
 * Whether automatic governance is on or off.
 */
package com.daltetra.gh.core.models.governance;

public enum AutoGovernanceStatus {
    DISABLED,
    ENABLED
}
