/*
 * Field subclass with only its type name; the provider stores it as INTEGER, and Field reads it
 * with getInt when the receiver is Integer.
 */
package com.selvara.orm.fields;

/**
 * An Integer column.
 */
public class IntegerField extends Field {

	public static final String INTEGERFIELD_TYPE = "IntegerField";

	public IntegerField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index,boolean unique) {
		super(receiverClass,primaryKey,nullable,blank,db_index,unique);
	}

	@Override
	public String getType() {
		return INTEGERFIELD_TYPE;
	}
}
