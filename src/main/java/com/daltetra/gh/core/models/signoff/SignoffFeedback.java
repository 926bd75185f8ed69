package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffVisitor;

/**
 * A feedback given on a sign-off. It holds no value of its own here, so any two are equal.
 */
public class SignoffFeedback {
    /**
     * Calls the visitor's overload for SignoffFeedback.
     */
    public void accept(ISignoffVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // Only the exact class matches; a subclass is never equal.
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
