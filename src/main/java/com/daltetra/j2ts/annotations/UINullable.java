package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a field that the front end types as nullable.
 */
@Target(ElementType.FIELD)
public @interface UINullable {
}
