package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose JSON carries a "type" property naming its concrete class. Inherited, so the
 * subclasses listed in the mappings are written with their type too.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolyJSON {
    /**
     * Writing matches the exact runtime class, and reading matches the type name. A class not
     * listed here can be neither written nor read.
     */
    Mapping[] value();
}
