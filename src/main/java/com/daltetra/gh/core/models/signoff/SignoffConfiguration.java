/*
 * Describes how a sign-off is set up: title, description, whether it is mandatory (true unless
 * changed), the feedback groups, the approvers and recurrence settings. accept walks each feedback
 * group, then each approver, then the recurrence settings, and visits the configuration last.
 * findFeedbackGroupById searches the feedback groups, and equality compares every field.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SignoffConfiguration {
    public SignoffConfigurationId id;
    public String title;
    public String description;
    public boolean mandatory = true;
    public List<SignoffUsersGroup> feedbackUsersGroups = new ArrayList<>();
    public List<SignoffUser> approvers = new ArrayList<>();
    public SignoffRecurrenceConfiguration recurrenceConfiguration = new SignoffRecurrenceConfiguration();

    public void accept(ISignoffConfigurationVisitor visitor) {
        feedbackUsersGroups.forEach((e) -> e.accept(visitor));
        approvers.forEach((e) -> e.accept(visitor));
        recurrenceConfiguration.accept(visitor);
        visitor.visit(this);
    }

    /**
     * Compares ids with a null-safe equality, so a null groupId matches a group whose id is null.
     * When ids repeat, the earliest group in list order is returned, and an empty Optional means
     * no group matched.
     */
    public Optional<SignoffUsersGroup> findFeedbackGroupById(String groupId) {
        return feedbackUsersGroups
                .stream()
                .filter((group) -> StringUtils.equals(group.id, groupId))
                .findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfiguration that = (SignoffConfiguration) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(feedbackUsersGroups, that.feedbackUsersGroups) &&
                Objects.equals(approvers, that.approvers) &&
                Objects.equals(recurrenceConfiguration, that.recurrenceConfiguration) &&
                mandatory == that.mandatory;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, description, feedbackUsersGroups, approvers, recurrenceConfiguration, mandatory);
    }
}
