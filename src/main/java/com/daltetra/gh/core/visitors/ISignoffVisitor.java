package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;

/**
 * Visits a sign-off, its configuration, its feedbacks and its approval.
 */
public interface ISignoffVisitor extends ISignoffConfigurationVisitor {
    /**
     * The sign-off test expects this call to come last, after the configuration, the feedbacks and
     * the approval.
     */
    void visit(Signoff signoff);

    void visit(SignoffFeedback signoffFeedback);

    void visit(SignoffApproval signoffApproval);
}
