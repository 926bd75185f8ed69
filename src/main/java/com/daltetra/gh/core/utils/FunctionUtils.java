package com.daltetra.gh.core.utils;

/**
 * Functional types that can throw checked exceptions, which the java.util.function types cannot.
 */
public class FunctionUtils {
    /**
     * A consumer whose work may throw a checked exception.
     */
    @FunctionalInterface
    public interface ConsumerCanThrowsException<T, E extends Exception> {
        void accept(T t) throws E;
    }
}
