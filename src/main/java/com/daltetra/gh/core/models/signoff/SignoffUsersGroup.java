/*
 * A users group compared by its id alone; it passes itself to a configuration visitor through the
 * visit overload for this type.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.Objects;

/**
 * A group of users asked for feedback on a sign-off.
 */
public class SignoffUsersGroup {
    public String id;

    public void accept(ISignoffConfigurationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two groups whose ids are both null are equal.
        return Objects.equals(id, ((SignoffUsersGroup) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
