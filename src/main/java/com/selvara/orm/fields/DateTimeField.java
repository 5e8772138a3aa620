/*
 * Stores date-times as UTC text in the layout yyyy-MM-dd HH:mm:ss.SSSZ and hands them out as
 * date4j DateTime values in the device default time zone. toDatabase reduces a DateTime or a
 * string to epoch milliseconds, then formats them with the UTC storage formatter. For strings it
 * tries four offset-bearing patterns before reading the text as a local DateTime. toReceiver
 * parses the stored text and shifts the instant into the default zone. Formatters are held per
 * thread because SimpleDateFormat keeps mutable state.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeField extends Field {

	public static final String DATETIMEFIELD_TYPE = "DateTimeField";

	/**
	 * Used both to write and to read column text, so everything toDatabase stores carries the
	 * +0000 offset and parses back with the same pattern.
	 */
	final private ThreadLocal<DateFormat> dateTimeInternalFormatter= new ThreadLocal<DateFormat>() {
        @Override protected final DateFormat initialValue() {
            return newFormat();
        }
    };

    /**
     * Tried in list order by parseDateFromTimezonedString. Each pattern needs an explicit offset,
     * which takes precedence over the UTC zone set here, so text ending in 10:00:00.000+0200
     * yields the instant 08:00 UTC.
     */
    final private ThreadLocal<List<DateFormat>> inputTimezonedDateTimeFormatter = new ThreadLocal<List<DateFormat>>() {
        @Override protected final List<DateFormat> initialValue() {
            List<DateFormat> l = new ArrayList<>(4);
            for(String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ","yyyy-MM-dd'T'HH:mm:ssZZZ","yyyy-MM-dd HH:mm:ss.SSSZ","yyyy-MM-dd HH:mmZ"}) {
                SimpleDateFormat f = new SimpleDateFormat(pattern,Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                l.add(f);
            }
            return l;
        }
    };
	
	/**
	 * Returns a new storage formatter on each call. The per-thread holder calls it once per
	 * thread.
	 */
	public final static DateFormat newFormat() {
        // force UTC timezone for storage
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return(f);
	}

	public DateTimeField(Class<? extends Object> receiverClass, boolean primaryKey, boolean nullable, boolean blank, boolean db_index) {
		super(receiverClass, primaryKey, nullable, blank, db_index, false);
	}
	public DateTimeField(Class<? extends Object> receiverClass, boolean primaryKey, boolean nullable, boolean blank, boolean db_index, boolean unique) {
		super(receiverClass, primaryKey, nullable, blank, db_index, unique);
	}
	@Override
	public String getType() {
		return DATETIMEFIELD_TYPE;
	}

	@Override
	public Object toReceiver(Cursor c, int colID) {
		Object result = null;
		if(!c.isNull(colID)) {
			// Only DateTime receivers are supported; any other receiver class fails on the first
			// non-null value. Null columns return null for every receiver class.
			if(getReceiverClass()==DateTime.class) {
				// The stored offset fixes the instant. forInstant builds UTC wall-clock fields,
				// and changeTimeZone rewrites them for the default zone, so text stored as
				// 10:00:00.000+0000 reads back as 12:00 on a UTC+2 device.
				try {
                    // force UTC for parsing DB saved time
					Date parsedDate = dateTimeInternalFormatter.get().parse(c.getString(colID));
                    // create a new DateTime instance in UTC timezone
                    DateTime dt = DateTime.forInstant(parsedDate.getTime(),TimeZone.getTimeZone("UTC"));
                    // move it to device default timezone
                    result = dt.changeTimeZone(TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
				} catch (ParseException e) {
					throw(new RuntimeException("Unable to parse db saved date time"));
				}
			} else {
				throw(new RuntimeException("Invalid DateTimeField receiver class"));
			}
		}
		return (result);
	}

	@Override
	public boolean equalsValues(Object readOnlyValue,Object newValue) {
		boolean match=(readOnlyValue==newValue);
		if(!match && readOnlyValue!=null && newValue!=null) {
			// A String is compared as text against the stored layout. It matches only when written
			// exactly as yyyy-MM-dd HH:mm:ss.SSS+0000 in UTC; the same instant with another offset
			// or pattern does not match.
			if(newValue instanceof String) {
				String s1 = (String) newValue;
                long l = ((DateTime)readOnlyValue).getMilliseconds(TimeZone.getDefault());
				String s2 = dateTimeInternalFormatter.get().format(new Date(l));
				match = s1.equals(s2);

			} else {
				if(newValue instanceof DateTime) {
                    // Both DateTimes are read as wall-clock times in the default zone, so they
                    // match when their fields agree to the millisecond.
                    long l1 = ((DateTime)newValue).getMilliseconds(TimeZone.getDefault());
                    long l2 = ((DateTime)readOnlyValue).getMilliseconds(TimeZone.getDefault());
                    match=(l1==l2);
				} else {
					throw new RuntimeException("Invalid DateTimeField input type "+newValue.getClass().getName());
				}
			}
		}
		return(match);
	}

	@Override
	public boolean isRelation() {
		return(false);
	}
	
	/**
	 * conversion to database value.
	 * Accepts a DateTime or a string; strings are first parsed with the timezoned
	 * patterns, otherwise they are read as a DateTime in the default timezone.
	 */
	@Override
	public Object toDatabase(Object inValue) {
		Object o = null;
		
		if(inValue != null) {
            long l;
			if(inValue instanceof String) {
                String s = (String) inValue;
				Date d = parseDateFromTimezonedString(s);
                if(d!=null) {
                    l = d.getTime();
                } else {
                    // not parsed with a timezone, we consider that the time string is given in the default timezone
                    DateTime dt = new DateTime(s);
                    // Without an offset the text is taken as wall-clock time in the default zone,
                    // so 10:00 on a UTC+2 device is stored as 08:00:00.000+0000.
                    l = dt.getMilliseconds(TimeZone.getDefault());
                }
			} else {
				if(inValue instanceof DateTime) {
                    DateTime dt = (DateTime)inValue;
                    l = dt.getMilliseconds(TimeZone.getDefault());
				} else {
					throw new RuntimeException("Invalid DateTimeField input type "+inValue.getClass().getName());
				}
			}
            // Every accepted input ends here, so stored text has one UTC layout whatever form the
            // input took.
            o=dateTimeInternalFormatter.get().format(new Date(l));
		}
		return o;
	}

    /**
     * Returns the date from the first pattern that parses, or null when none do. The two
     * T-separated patterns come first, then the space-separated one with milliseconds, then the
     * minute-only one, so order decides which fields are read.
     */
    private Date parseDateFromTimezonedString(String s) {
        Date d = null;
        for(DateFormat f : inputTimezonedDateTimeFormatter.get()) {
            try {
                d = f.parse(s);
                break;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return d;
    }
}
