/*
 * Runtime class annotation carrying a model name; name has no default, so every use must set it.
 */
package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the data model that an entity class belongs to; the model's raw file lists the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataModelMarker {
	String name();
}
