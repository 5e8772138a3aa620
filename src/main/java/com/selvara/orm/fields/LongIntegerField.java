/*
 * Field subclass with only its type name; Entity uses it for "id", and the provider stores it as
 * INTEGER.
 */
package com.selvara.orm.fields;

/**
 * A Long column.
 */
public class LongIntegerField extends Field {

	public static final String LONGINTEGERFIELD_TYPE = "LongIntegerField";

	public LongIntegerField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index,boolean unique) {
		super(receiverClass,primaryKey,nullable,blank,db_index,unique);
	}

	@Override
	public String getType() {
		return LONGINTEGERFIELD_TYPE;
	}
}
