/*
 * Exercises the sign-off status rules: how updateStatus records and clears abandonment, which
 * statuses block, how approval outcomes map to final statuses, and which actions each status
 * allows. It also checks the visitor's traversal order, lookup of feedback groups by id, and value
 * equality of sign-offs after a JSON deep copy.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.signoff.Signoff.SignoffStatus;
import com.daltetra.gh.core.visitors.ISignoffVisitor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignoffTest {
    /**
     * Builds a sign-off with a fresh configuration whose mandatory flag is given, starting at
     * NOT_STARTED.
     */
    private static Signoff signoff(boolean mandatory) {
        Signoff signoff = new Signoff();
        signoff.configuration = new SignoffConfiguration();
        signoff.configuration.mandatory = mandatory;
        signoff.updateStatus(SignoffStatus.NOT_STARTED);
        return signoff;
    }

    private static SignoffUsersGroup group(String id) {
        SignoffUsersGroup group = new SignoffUsersGroup();
        group.id = id;
        return group;
    }

    @Test
    void abandonRemembersTheStatusItStoppedAt() {
        Signoff signoff = signoff(true);
        signoff.updateStatus(SignoffStatus.WAITING_FOR_APPROVAL);
        signoff.updateStatus(SignoffStatus.ABANDONED);
        String abandonDate = signoff.statusDate;
        // Abandoning an already abandoned sign-off keeps both the earlier status and the very same
        // statusDate string instance.
        signoff.updateStatus(SignoffStatus.ABANDONED);

        assertEquals(SignoffStatus.ABANDONED, signoff.status);
        assertEquals(SignoffStatus.WAITING_FOR_APPROVAL, signoff.statusBeforeAbandoned);
        assertSame(abandonDate, signoff.statusDate);

        // Leaving ABANDONED for any other status clears statusBeforeAbandoned.
        signoff.updateStatus(SignoffStatus.WAITING_FOR_FEEDBACK);
        assertNull(signoff.statusBeforeAbandoned);
        // A null status is rejected with a NullPointerException.
        assertThrows(NullPointerException.class, () -> signoff.updateStatus(null));
    }

    @Test
    void onlyAMandatorySignoffNotApprovedBlocks() {
        Signoff optional = signoff(false);
        assertFalse(optional.isBlocking());
        Signoff mandatory = signoff(true);
        // Every status blocks a mandatory sign-off except APPROVED, including REJECTED and
        // ABANDONED. An optional sign-off does not block at NOT_STARTED, the only status checked
        // for it.
        for (SignoffStatus status : SignoffStatus.values()) {
            mandatory.updateStatus(status);
            assertEquals(status != SignoffStatus.APPROVED, mandatory.isBlocking(), status.name());
        }
    }

    @Test
    void approvalStatusMapsToTheSameFinalStatus() {
        for (SignoffApproval.SignoffApprovalStatus approvalStatus : SignoffApproval.SignoffApprovalStatus.values()) {
            // Each approval outcome has a sign-off status of the same name, and from maps the
            // outcome to it. A null outcome throws.
            assertEquals(approvalStatus.name(), SignoffStatus.from(approvalStatus).name());
        }
        assertThrows(NullPointerException.class, () -> SignoffStatus.from(null));
    }

    /**
     * Collects the statuses for which the given rule holds, so each rule is compared as a whole
     * set rather than status by status.
     */
    private static Set<SignoffStatus> accepting(Predicate<SignoffStatus> rule) {
        return EnumSet.allOf(SignoffStatus.class).stream().filter(rule).collect(Collectors.toSet());
    }

    @Test
    void eachStatusAcceptsItsActions() {
        assertEquals(EnumSet.of(SignoffStatus.WAITING_FOR_FEEDBACK, SignoffStatus.WAITING_FOR_APPROVAL), accepting(SignoffStatus::isRunning));
        assertEquals(EnumSet.of(SignoffStatus.WAITING_FOR_FEEDBACK), accepting(SignoffStatus::acceptsFeedback));
        assertEquals(EnumSet.of(SignoffStatus.WAITING_FOR_APPROVAL), accepting(SignoffStatus::acceptsApproval));
        // Approval edits are accepted only in the three final statuses.
        assertEquals(EnumSet.of(SignoffStatus.APPROVED, SignoffStatus.REJECTED, SignoffStatus.ABANDONED), accepting(SignoffStatus::acceptsApprovalEdition));
        // Feedback delegation stops once approval is awaited. Approval delegation stops at a final
        // status.
        assertEquals(EnumSet.of(SignoffStatus.NOT_STARTED, SignoffStatus.WAITING_FOR_FEEDBACK), accepting(SignoffStatus::acceptsFeedbackDelegation));
        assertEquals(EnumSet.of(SignoffStatus.NOT_STARTED, SignoffStatus.WAITING_FOR_FEEDBACK, SignoffStatus.WAITING_FOR_APPROVAL),
                accepting(SignoffStatus::acceptsApprovalDelegation));
    }

    @Test
    void visitorMeetsTheChildrenBeforeTheSignoff() {
        // The expected order puts children first: groups, users and the recurrence, then the
        // configuration, then feedbacks and the approval, and the sign-off last. The recurrence is
        // visited even though the test never sets one.
        Signoff signoff = signoff(true);
        signoff.configuration.feedbackUsersGroups.add(group("g1"));
        signoff.configuration.approvers.add(new SignoffUser());
        signoff.feedbackResponses.add(new SignoffFeedback());
        signoff.approverResponse = new SignoffApproval();
        List<String> visited = new ArrayList<>();
        signoff.accept(new ISignoffVisitor() {
            public void visit(Signoff s) { visited.add("signoff"); }
            public void visit(SignoffFeedback f) { visited.add("feedback"); }
            public void visit(SignoffApproval a) { visited.add("approval"); }
            public void visit(SignoffConfiguration c) { visited.add("configuration"); }
            public void visit(SignoffUsersGroup g) { visited.add("group " + g.id); }
            public void visit(SignoffUser u) { visited.add("user"); }
            public void visit(SignoffRecurrenceConfiguration r) { visited.add("recurrence"); }
        });
        assertEquals(List.of("group g1", "user", "recurrence", "configuration", "feedback", "approval", "signoff"), visited);
    }

    @Test
    void feedbackGroupIsFoundByIdAndSignoffsCompareByValue() {
        SignoffConfiguration configuration = new SignoffConfiguration();
        SignoffUsersGroup first = group("g1");
        // Two groups share the id g1, and one group has a null id.
        configuration.feedbackUsersGroups.addAll(List.of(first, group("g1"), group(null)));
        // Among duplicate ids the first match is returned, and a null id is matched like any other
        // value.
        assertSame(first, configuration.findFeedbackGroupById("g1").get());
        assertSame(configuration.feedbackUsersGroups.get(2), configuration.findFeedbackGroupById(null).get());
        assertEquals(Optional.empty(), configuration.findFeedbackGroupById("g2"));

        Signoff signoff = signoff(true);
        // Changing feedbackRequesterIdentifier leaves the copies equal, so it is not part of
        // equality. Changing cycleIndex makes them differ.
        Signoff copy = JSON.deepCopy(signoff);
        copy.feedbackRequesterIdentifier = "u1";
        assertEquals(signoff, copy);
        copy.cycleIndex = 1;
        assertNotEquals(signoff, copy);
    }
}
