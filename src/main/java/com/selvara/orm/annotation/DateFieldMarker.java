/*
 * Runtime field annotation that Entity reads to build a DateField; only nullable is taken from it.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a java.util.Date column stored as yyyy-MM-dd (DateField).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DateFieldMarker {
	boolean nullable() default false;
}
