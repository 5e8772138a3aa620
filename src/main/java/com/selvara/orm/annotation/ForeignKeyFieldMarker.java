/*
 * Runtime field annotation that Entity turns into a ForeignKeyField, and then into two relations
 * once resolveRelationships runs.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Long column holding the id of a row of relatedEntityName. The owner gets the to-one
 * relation relationName, the related entity a to-many relation named after the owner plus "Set"
 * (GasPrice gives GasStation "gasPriceSet").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ForeignKeyFieldMarker {
	boolean nullable() default false;
	/**
	 * Must match the related class's simple name, since Entity names each entity after it.
	 */
	String relatedEntityName();
	String relationName();
}
