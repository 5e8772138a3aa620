/*
 * Maps a date-only column, stored as yyyy-MM-dd text, to java.util.Date or java.sql.Date
 * receivers. Reads parse the text and rewrap it when the receiver class is java.sql.Date. Writes
 * format a Date, or check a string against the pattern and store it unchanged. equalsValues
 * compares both sides as epoch milliseconds. All of these share one formatter per thread.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateField extends Field {

	public final static String DATEFIELD_TYPE = "DateField";

	/* SimpleDateFormat is not thread-safe, so each thread gets its own formatter */
	final private ThreadLocal<DateFormat> dateFormatter = new ThreadLocal<DateFormat>() {
        @Override protected DateFormat initialValue() {
            return (newFormat());
        }          
    };
	
	/**
	 * Locale.US keeps digits and parsing independent of the device language. No time zone is set,
	 * so a parsed day is midnight in the device default zone.
	 */
	public final static DateFormat newFormat() {
		return new SimpleDateFormat("yyyy-MM-dd",Locale.US);
	}

    /**
     * constructor
     * @param receiverClass - java.util.Date or java.sql.Date
     */
	public DateField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,Boolean db_index) {
		super(receiverClass,primaryKey,nullable,blank,db_index.booleanValue(),false);
	}
	public DateField(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,Boolean db_index,Boolean unique) {
		super(receiverClass,primaryKey,nullable,blank,db_index.booleanValue(),unique.booleanValue());
	}
	@Override
	public String getType() {
		return DATEFIELD_TYPE;
	}

	// override default to receiver conversion
	@Override
	public Object toReceiver(Cursor c, int colID) {
		Date result = null;
		if(!c.isNull(colID)) {
			String value = c.getString(colID);
			try {
				// DateFormat.parse(String) may stop before the end of the text, so a column with
				// trailing characters after the date still reads.
				result = dateFormatter.get().parse(value);
			} catch (ParseException e) {
				throw new RuntimeException("Invalid date format "+value,e);
			}
			// conversion to SQL date
			if(getReceiverClass()==java.sql.Date.class)
				result = new java.sql.Date(result.getTime());
		}
		return (result);
	}

	@Override
	public boolean isRelation() {
		return (false);
	}
	
	@Override
	public Object toDatabase(Object inValue) {
		Object o = inValue;
		if(inValue!=null) {
			// A string is only validated and then stored verbatim, so it must already use the
			// yyyy-MM-dd layout for toReceiver to read it back.
			if(inValue instanceof String) {
				// check our format
				try {
					dateFormatter.get().parse((String)inValue);
				} catch (ParseException e) {
					throw new RuntimeException("Invalid date format "+inValue,e);
				}
				o=inValue;
			}
			else
				if(inValue instanceof java.util.Date)
					o=dateFormatter.get().format((java.util.Date)inValue);
				else
					if(inValue instanceof java.sql.Date)
						o=dateFormatter.get().format((java.sql.Date)inValue);
					else
						throw new RuntimeException("Invalid DateField input type "+inValue.getClass().getName());
		}
		return o;
	}

	@Override
	public boolean equalsValues(Object readOnlyValue,Object newValue) {
		// The same reference, including both null, matches. A null on only one side leaves match
		// false.
		boolean match=(readOnlyValue==newValue);
		if(!match && readOnlyValue!=null && newValue!=null) {
			long inputValue;
			if(newValue instanceof String) {
				try {
					inputValue = dateFormatter.get().parse((String)newValue).getTime();
				} catch (ParseException e) {
					throw new RuntimeException("Invalid date format "+newValue,e);
				}
			} else {
				if(newValue instanceof java.util.Date) {
					inputValue = ((java.util.Date)newValue).getTime();
				} else{
					if(newValue instanceof java.sql.Date) {
						inputValue = ((java.sql.Date)newValue).getTime();
					} else {
						throw new RuntimeException("Invalid DateField input type "+newValue.getClass().getName());
					}
				}
			}
			// readOnlyValue must be a Date. A String newValue parses to local midnight, so it
			// equals the stored value only when that Date is exactly midnight, as values built by
			// toReceiver are.
			long currentValue = ((Date)readOnlyValue).getTime();
			match = currentValue==inputValue;
		}
		return(match);
	}
}
