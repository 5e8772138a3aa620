/*
 * Field subclass with no behaviour beyond its type name; the provider makes it a REAL column.
 */
package com.selvara.orm.fields;

/**
 * A Double column.
 */
public class DoubleField extends Field {

	public static final String DOUBLEFIELD_TYPE = "DoubleField";

	public DoubleField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index,boolean unique) {
		super(receiverClass,primaryKey,nullable,blank,db_index,unique);
	}

	@Override
	public String getType() {
		return DOUBLEFIELD_TYPE;
	}
}
