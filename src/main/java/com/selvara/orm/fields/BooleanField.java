/*
 * Maps a boolean column, stored as the integer 1 or 0, to a Boolean on the receiving object. Reads
 * turn 1 into true and any other non-null integer into false. Writes turn a Boolean into 1 or 0.
 * equalsValues compares both sides in that integer form.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

public class BooleanField extends Field {

	public static final String BOOLEANFIELD_TYPE="BooleanField";

	public BooleanField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,Boolean db_index,Boolean unique) {
		super(receiverClass,primaryKey,nullable,blank,db_index.booleanValue(),unique.booleanValue());
	}
	public BooleanField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,Boolean db_index) {
		super(receiverClass,primaryKey,nullable,blank,db_index.booleanValue(),false);
	}

	@Override
	public String getType() {
		return BOOLEANFIELD_TYPE;
	}

	// override default to receiver conversion
	@Override
	public Object toReceiver(Cursor c, int colID) {
		Object result = null;
		if (!c.isNull(colID)) {
			// Only exactly 1 reads as true, so a stored 2 or -1 comes back as false.
			result=(c.getInt(colID)==1);
		}
		return (result);
	}

	// boolean object to database value
	@Override
	public Object toDatabase(Object o) {
		// Inputs that are not Boolean pass through unchanged, so an Integer already in 0/1 form is
		// stored as given.
		if(o!=null && o instanceof Boolean) {
			o = (((Boolean)o).booleanValue()) ? Integer.valueOf(1) : Integer.valueOf(0);
		}
		return o;
	}

	@Override
	public boolean isRelation() {
		return (false);
	}

	@Override
	public boolean equalsValues(Object readOnlyValue,Object newValue) {
		boolean match=(readOnlyValue==newValue);
		if(!match && readOnlyValue!=null && newValue!=null) {
			// Works for a Boolean or Integer newValue, because toDatabase only converts Booleans.
			// For example, stored true against new Integer 1 matches, while true against 2 does
			// not.
			Integer inputValue = (Integer) toDatabase(newValue);
			Integer currentValue = ((Boolean)readOnlyValue) ? Integer.valueOf(1):Integer.valueOf(0);
			match = currentValue.equals(inputValue);
		}
		return(match);
	}
}
