/*
 * Converts a form value to a date4j DateTime expressed in the JVM default zone. A string is parsed
 * with the field's own DateFormat, or else with a list of default patterns built once per source
 * zone and cached in a static map. Numbers and Dates are taken as instants. Each non-DateTime
 * result is first built as an instant in sourceTimeZone and then moved to the default zone, while
 * a DateTime input passes through unchanged. Parse failures and type failures raise
 * ValidationExceptions with distinct codes.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeField extends Field {
    /**
     * The patterns are tried in this order and the first that parses wins. Since parse may stop
     * before the end of the text, each longer pattern comes before a shorter one that would claim
     * its input.
     */
    private static final String[] DEFAULT_DATE_TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZZZ" };
    private DateFormat dateFormat = null;
    /**
     * The source zone sets how the default patterns read text that has no zone, and it is the
     * starting zone for the conversion at the end of toJava.
     */
    private TimeZone sourceTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * The cache is shared by all instances and threads and filled lazily, with one list per
     * source zone.
     */
    private static final Map<TimeZone, List<DateFormat>> DATE_TIME_FORMATS = Collections.synchronizedMap(new HashMap<TimeZone, List<DateFormat>>());

    public DateTimeField ( ) {
    }

    public DateTimeField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    /**
     * TimeZone.getTimeZone gives GMT for an unknown ID. With a pattern, the zone goes only to that
     * format and sourceTimeZone stays UTC. Without a pattern, it becomes the source zone.
     */
    public DateTimeField ( boolean required, Object initialValue, String dateFormat, String timeZone ) {
        super(required, initialValue);
        if ( dateFormat != null && dateFormat.length() > 0 ) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
            this.dateFormat = format;
        } else {
            this.sourceTimeZone = TimeZone.getTimeZone(timeZone);
        }
    }

    /**
     * A supplied format keeps its own zone, while sourceTimeZone stays UTC for building the
     * DateTime and for the final conversion.
     */
    public DateTimeField ( boolean required, Object initialValue, DateFormat dateFormat ) {
        super(required, initialValue);
        this.dateFormat = dateFormat;
    }

    public DateTimeField( boolean required, Object initialValue, TimeZone timeZone ) {
        super(required, initialValue);
        this.sourceTimeZone = timeZone;
    }

    public static DateTimeField optionalDateTimeField( ) {
        return new DateTimeField();
    }

    public static DateTimeField requiredDateTimeField() {
        return new DateTimeField(true, null);
    }

    @Override
    public Object toJava( Object input ) throws ValidationException {
        Object extractedValue = super.toJava(input);
        if ( extractedValue == null ) {
            extractedValue = null;
        } else if ( ! ( extractedValue instanceof DateTime ) ) {
            boolean successfullyParsed = false;
            if ( extractedValue instanceof String ) {
                List<DateFormat> formats;
                if ( this.dateFormat != null ) {
                    formats = Arrays.asList(this.dateFormat);
                } else {
                    formats = getFormatsForTimeZone(this.sourceTimeZone);
                }
                for ( DateFormat format : formats ) {
                    try {
                        Date date;
                        // A format is shared and not thread-safe, so each parse holds its lock.
                        synchronized ( format ) {
                            date = format.parse((String) extractedValue);
                        }
                        // forInstant turns the parsed instant into wall-clock fields in
                        // sourceTimeZone. Those fields are shifted to the default zone further
                        // down.
                        extractedValue = DateTime.forInstant(date.getTime(), this.sourceTimeZone);
                        successfullyParsed = true;
                        break;
                    } catch (ParseException e) {
                        // ignore
                    }
                }
                // The message shows the original string, because extractedValue changes only on a
                // successful parse.
                if (!successfullyParsed) {
                    throw new ValidationException(
                        DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE_TIME.getCode(),
                        "unable to parse datetime: " + extractedValue
                    );
                }
            } else if ( extractedValue instanceof Long ) {
                // Long and Double are read as epoch milliseconds but Integer as seconds, so
                // Integer 60 becomes the instant 60000 ms.
                extractedValue = DateTime.forInstant((Long) extractedValue, this.sourceTimeZone);
                successfullyParsed = true;
            } else if ( extractedValue instanceof Integer ) {
                extractedValue = DateTime.forInstant(((Integer) extractedValue).longValue() * 1000, this.sourceTimeZone);
                successfullyParsed = true;
            } else if ( extractedValue instanceof Double ) {
                extractedValue = DateTime.forInstant(((Double) extractedValue).longValue(), this.sourceTimeZone);
                successfullyParsed = true;
            } else if (extractedValue instanceof Date) {
                extractedValue = DateTime.forInstant(((Date) extractedValue).getTime(), this.sourceTimeZone);
                successfullyParsed = true;
            }
            // Types not listed above, such as a Boolean, end here because successfullyParsed stays
            // false.
            if (!successfullyParsed) {
                throw new ValidationException(
                    DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(),
                    "unable to convert type: " + extractedValue
                );
            }
            // changeTimeZone keeps the instant but moves the wall time from the source zone to the
            // default zone. With source UTC and a default of UTC+2, 10:00 becomes 12:00.
            extractedValue = ((DateTime) extractedValue).changeTimeZone(this.sourceTimeZone, TimeZone.getDefault());
        }
        return extractedValue;
    }

    /**
     * On a cache miss, this builds one format per default pattern in the listed order, each set to
     * the given zone. It stores the list so later calls for that zone key reuse it.
     */
    private List<DateFormat> getFormatsForTimeZone( TimeZone timeZone ) {
        List<DateFormat> formats = DATE_TIME_FORMATS.get(timeZone);
        if (formats == null) {
            formats = new ArrayList<DateFormat>();
            for (String pattern : DEFAULT_DATE_TIME_FORMATS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(timeZone);
                formats.add(format);
            }
            DATE_TIME_FORMATS.put(timeZone, formats);
        }
        return formats;
    }

    public final TimeZone getSourceTimeZone() {
        return sourceTimeZone;
    }

    /**
     * A new zone affects only later toJava calls. The first parse of a string in a zone not seen
     * before adds that zone's format list to the shared cache.
     */
    public final void setSourceTimeZone( TimeZone sourceTimeZone ) {
        this.sourceTimeZone = sourceTimeZone;
    }
}
