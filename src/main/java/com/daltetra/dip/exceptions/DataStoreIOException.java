package com.daltetra.dip.exceptions;

import java.io.IOException;

/**
 * A failure of the data store, such as a missing entity or a sequence that gave no value.
 */
public class DataStoreIOException extends IOException {
    /**
     * It extends IOException, so any catch of IOException also catches it.
     */
    public DataStoreIOException(String message) {
        super(message);
    }
}
