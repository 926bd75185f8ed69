package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

/**
 * A user who approves a sign-off. It holds no value of its own here, so any two are equal.
 */
public class SignoffUser {
    /**
     * Calls the configuration visitor's overload for SignoffUser.
     */
    public void accept(ISignoffConfigurationVisitor visitor) {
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
