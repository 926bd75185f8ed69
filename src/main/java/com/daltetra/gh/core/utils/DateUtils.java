package com.daltetra.gh.core.utils;

import java.time.Instant;

public class DateUtils {
    /**
     * The current instant in ISO-8601, e.g. 2024-03-05T14:07:09.123Z.
     */
    public static String now() {
        // Always UTC with a Z. A zero fraction is left out, so the length of the text varies.
        return Instant.now().toString();
    }
}
