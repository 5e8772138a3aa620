/*
 * Maps a decimal column held as text to BigDecimal receivers without floating-point rounding.
 * toDatabase writes toPlainString output, toReceiver rebuilds a BigDecimal from the column string,
 * and equalsValues compares numerically.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import java.math.BigDecimal;

public class DecimalField extends Field {

	public final static String DECIMALFIELD_TYPE = "DecimalField";

	public DecimalField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index,boolean unique) {
		super(receiverClass,primaryKey,nullable,blank,db_index,unique);
	}
	public DecimalField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index) {
		super(receiverClass,primaryKey,nullable,blank,db_index,false);
	}
	@Override
	public String getType() {
		return DECIMALFIELD_TYPE;
	}

	// override default to receiver conversion
	@Override
	public Object toReceiver(Cursor c, int colID) {
		BigDecimal result = null;
		if(!c.isNull(colID)) {
			if (getReceiverClass() == BigDecimal.class) {
				// Reading the column as a string keeps every stored digit. Non-numeric text throws
				// NumberFormatException here.
				result = new BigDecimal(c.getString(colID));
			} else {
				throw new RuntimeException("Invalid DecimalField receiver class");
			}
		}
		return (result);
	}
		
	// decimal object to SQL string
	@Override
	public Object toDatabase(Object o) {
		if(o!=null && o instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 is written as 1000. Inputs that are
			// not BigDecimal pass through unchanged.
			o = ((BigDecimal)o).toPlainString();
		}
		return o;
	}

	@Override
	public boolean isRelation() {
		return (false);
	}

	@Override
	public boolean equalsValues(Object readOnlyValue,Object newValue) {
		boolean match = (readOnlyValue == newValue);
		if (!match && readOnlyValue != null && newValue != null) {
            BigDecimal inputValue = null;
			if (newValue instanceof BigDecimal) {
                inputValue = (BigDecimal)newValue;
            } else {
                if(newValue instanceof String) {
                    inputValue = new BigDecimal((String)newValue);
                }
            }
            BigDecimal currentValue = (BigDecimal)readOnlyValue;
            if(inputValue!=null) {
                // compareTo ignores scale, so 1.50 and 1.5 match although equals would not. A
                // newValue that is neither BigDecimal nor String leaves match false unless both
                // references are the same.
                match = (currentValue.compareTo(inputValue)==0);
            }
		}
		return(match);
	}
}
