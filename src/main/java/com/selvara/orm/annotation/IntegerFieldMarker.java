/*
 * Runtime field annotation that Entity reads to build an IntegerField from blank and nullable; the
 * column becomes INTEGER.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an Integer column (IntegerField).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IntegerFieldMarker {
	boolean blank() default false;
	boolean nullable() default false;
}
