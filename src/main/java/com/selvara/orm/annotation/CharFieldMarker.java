/*
 * Runtime field annotation that Entity reads to build a CharField; every attribute is passed on.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String column (CharField).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CharFieldMarker {
	/**
	 * Becomes VARCHAR(maxLength) in the table.
	 */
	int maxLength() default 255;
	boolean dbIndex() default false;
	boolean unique() default false;
	boolean blank() default false;
	boolean nullable() default false;
}
