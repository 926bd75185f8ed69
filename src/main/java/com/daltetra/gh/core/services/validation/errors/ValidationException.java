package com.daltetra.gh.core.services.validation.errors;

/**
 * Thrown when a request breaks a rule of the data it works on.
 */
public class ValidationException extends RuntimeException {
    /**
     * Unchecked, so it passes through methods that have no throws clause.
     */
    public ValidationException(String message) {
        super(message);
    }
}
