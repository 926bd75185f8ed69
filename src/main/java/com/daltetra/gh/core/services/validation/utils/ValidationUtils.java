/*
 * Throws IllegalArgumentException for identifiers a caller does not accept, naming the
 * identifier's class and its JSON in the message.
 */
package com.daltetra.gh.core.services.validation.utils;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

public class ValidationUtils {
    /**
     * Never returns normally, so a caller can use it in a branch that must end in a throw, such as
     * a default case.
     */
    public static void throwIllegalArgumentExceptionForProjectIdentifier(DSSProjectIdentifier identifier) {
        throw new IllegalArgumentException("A project item identifier is not expected here: "
                + identifier.getClass().getSimpleName() + " " + JSON.json(identifier));
    }

    /**
     * Takes any of the four deployer identifiers, which share no type.
     */
    public static void throwIllegalArgumentExceptionForDeployerIdentifier(Object identifier) {
        throw new IllegalArgumentException("A deployer item identifier is not expected here: "
                + identifier.getClass().getSimpleName() + " " + JSON.json(identifier));
    }
}
