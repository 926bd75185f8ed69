package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a model whose type the front end needs.
 */
@Target(ElementType.TYPE)
public @interface UIModel {
}
