/*
 * Runtime field annotation that Entity reads to build a DecimalField from nullable alone; the
 * column becomes TEXT.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BigDecimal column (DecimalField).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DecimalFieldMarker {
	boolean nullable() default false;
}
