package com.daltetra.dip.logging;

import java.util.Map;

/**
 * A resource of the API that names itself in logs by its identifiers.
 */
public interface LoggableAPIResource {
    /**
     * Gives the names and values that identify this resource in log entries.
     */
    Map<String, Object> getLoggableIdentifiers();
}
