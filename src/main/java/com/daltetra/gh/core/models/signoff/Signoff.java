/*
 * Models one sign-off in a review cycle: its configuration, current status, feedback requests and
 * responses, and the approval request and response. The nested status enum turns an approval
 * outcome into a status and answers which actions each status allows. Status changes go through
 * updateStatus, which stamps the date and remembers the prior status when the sign-off is
 * abandoned. accept hands a visitor the configuration, each feedback response and any approver
 * response before the sign-off itself, so children are always visited before their parent.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.DateUtils;
import com.daltetra.gh.core.visitors.ISignoffVisitor;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Signoff {
    public SignoffId signoffId;
    public int cycleIndex;

    public SignoffConfiguration configuration;
    public SignoffStatus status;
    /**
     * Set by updateStatus to the status held when ABANDONED is entered, and cleared by any later
     * change to a different status.
     */
    @UINullable
    public SignoffStatus statusBeforeAbandoned;
    /**
     * Refreshed by updateStatus only when the status actually changes, so repeating the current
     * status keeps the old date.
     */
    public String statusDate;

    @UINullable
    public String feedbackRequesterIdentifier;
    @UINullable
    public String feedbackRequestDate;
    public List<SignoffFeedback> feedbackResponses = new ArrayList<>();

    @UINullable
    public String approvalRequesterIdentifier;
    @UINullable
    public String approvalRequestDate;
    @UINullable
    public SignoffApproval approverResponse;

    public enum SignoffStatus {
        NOT_STARTED, WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL, APPROVED, REJECTED, ABANDONED;

        /**
         * Only the three decided outcomes map to a status; any other approval status throws
         * IllegalStateException, and a null argument fails with NullPointerException in the
         * switch.
         */
        public static SignoffStatus from(SignoffApproval.SignoffApprovalStatus approvalStatus) {
            switch (approvalStatus) {
                case APPROVED:
                    return APPROVED;
                case REJECTED:
                    return REJECTED;
                case ABANDONED:
                    return ABANDONED;
                default:
                    throw new IllegalStateException(String.format("Unable to map the approval status '%s' to a sign-off status", approvalStatus));
            }
        }

        /**
         * Each predicate builds a fresh set and tests membership; a sign-off runs while feedback
         * or approval is pending.
         */
        public boolean isRunning(){
            return Sets.newHashSet(WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL).contains(this);
        }

        public boolean acceptsFeedback() {
            return Sets.newHashSet(WAITING_FOR_FEEDBACK).contains(this);
        }

        public boolean acceptsApproval() {
            return Sets.newHashSet(WAITING_FOR_APPROVAL).contains(this);
        }

        /**
         * Editing an approval is allowed only once a decision exists: APPROVED, REJECTED or
         * ABANDONED.
         */
        public boolean acceptsApprovalEdition() {
            return Sets.newHashSet(APPROVED, REJECTED, ABANDONED).contains(this);
        }

        /**
         * Feedback can be delegated until the approval stage starts; approval can be delegated
         * until a decision is reached.
         */
        public boolean acceptsFeedbackDelegation() {
            return Sets.newHashSet(NOT_STARTED, WAITING_FOR_FEEDBACK).contains(this);
        }

        public boolean acceptsApprovalDelegation() {
            return Sets.newHashSet(NOT_STARTED, WAITING_FOR_FEEDBACK, WAITING_FOR_APPROVAL).contains(this);
        }
    }


    /**
     * Configuration and feedbackResponses must be non-null here, while the approver response is
     * optional and is skipped when absent.
     */
    public void accept(ISignoffVisitor visitor) {
        configuration.accept(visitor);
        feedbackResponses.forEach((e) -> e.accept(visitor));
        if (approverResponse != null) approverResponse.accept(visitor);
        visitor.visit(this);
    }

    public SignoffId getSignoffId() {
        return signoffId;
    }

    /**
     * Example: WAITING_FOR_APPROVAL then ABANDONED sets statusBeforeAbandoned to
     * WAITING_FOR_APPROVAL; passing ABANDONED again changes nothing; a later WAITING_FOR_APPROVAL
     * clears it and restamps the date.
     */
    public void updateStatus(SignoffStatus status) {
        Objects.requireNonNull(status, "Status is required");

        if (status != this.status) {
            if (SignoffStatus.ABANDONED.equals(status)) {
                statusBeforeAbandoned = this.status;
            } else {
                statusBeforeAbandoned = null;
            }

            this.status = status;
            statusDate = DateUtils.now();
        }
    }

    /**
     * An optional sign-off never blocks; a mandatory one keeps blocking while REJECTED or
     * ABANDONED, since only APPROVED releases it.
     */
    public boolean isBlocking() {
        return configuration.mandatory && this.status != SignoffStatus.APPROVED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Signoff signoff = (Signoff) o;
        // Requester identifiers and request dates are left out, so sign-offs that differ only
        // there compare equal; hashCode uses the same fields.
        return cycleIndex == signoff.cycleIndex &&
                Objects.equals(signoffId, signoff.signoffId) &&
                Objects.equals(configuration, signoff.configuration) &&
                status == signoff.status &&
                statusBeforeAbandoned == signoff.statusBeforeAbandoned &&
                Objects.equals(statusDate, signoff.statusDate) &&
                Objects.equals(feedbackResponses, signoff.feedbackResponses) &&
                Objects.equals(approverResponse, signoff.approverResponse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signoffId, cycleIndex, configuration, status, statusBeforeAbandoned, statusDate, feedbackResponses, approverResponse);
    }
}
