/*
 * Runtime field annotation that Entity reads to build a DateTimeField, passing blank and nullable;
 * the provider makes the column TEXT.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DateTime column stored in UTC (DateTimeField).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DateTimeFieldMarker {
	boolean blank() default false;
	boolean nullable() default false;
}
