package com.daltetra.gh.core.utils;

public class IdentifiersUtils {
    /**
     * The artifact id for a number drawn from the artifact id sequence, e.g. 42 gives "ar.42".
     */
    public static String buildArtifactId(long id) {
        // Any long is prefixed as it is, with no range check, so 0 gives "ar.0" and -1 gives
        // "ar.-1".
        return "ar." + id;
    }
}
