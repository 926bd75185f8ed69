/*
 * Declares one visit overload for each sign-off configuration part. ISignoffVisitor extends it,
 * and the sign-off test shows accept reaching users groups, users and the recurrence before the
 * configuration itself.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;

/**
 * Visits a sign-off configuration and its parts.
 */
public interface ISignoffConfigurationVisitor {
    void visit(SignoffConfiguration signoffConfiguration);

    void visit(SignoffUsersGroup signoffUsersGroup);

    void visit(SignoffUser signoffUser);

    void visit(SignoffRecurrenceConfiguration signoffRecurrenceConfiguration);
}
