/*
 * Field subclass that only adds a length limit; the provider turns it into a VARCHAR column of
 * that length.
 */
package com.selvara.orm.fields;

/**
 * A String column of at most maxLength characters.
 */
public class CharField extends Field {

	public static final String CHARFIELD_TYPE = "CharField";

	private final int maxLength;

	public CharField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index,boolean unique,int maxLength) {
		super(receiverClass,primaryKey,nullable,blank,db_index,unique);
		this.maxLength = maxLength;
	}

	@Override
	public String getType() {
		return CHARFIELD_TYPE;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
