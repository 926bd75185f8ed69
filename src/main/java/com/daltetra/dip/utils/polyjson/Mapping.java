package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One concrete class of a {@link PolyJSON} class, and the value of "type" that stands for it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mapping {
    /**
     * Reading takes the first mapping with a given type, so a duplicate type hides the later
     * mapping.
     */
    String type();

    Class<?> value();
}
