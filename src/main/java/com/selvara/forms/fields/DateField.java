/*
 * Converts a form value to a java.util.Date after the base Field's toJava extracts it. A string is
 * parsed with the field's own DateFormat if one was given, otherwise with a shared list holding
 * one "yyyy-MM-dd" format. Long, Integer and Double are taken as epoch milliseconds, and a Date
 * passes through. A string that fails to parse and an unsupported type each raise a
 * ValidationException with its own code.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateField extends Field {
    /**
     * When this is null, toJava falls back to DATE_FORMATS.
     */
    private DateFormat dateFormat = null;

    /**
     * The list is shared by all instances. Its format sets no zone, so it reads text in the JVM
     * default zone, unlike the UTC format the String constructor builds.
     */
    private static final List<DateFormat> DATE_FORMATS;
    static {
        DATE_FORMATS = new ArrayList<DateFormat>();
        DATE_FORMATS.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US));
    }

    public DateField ( ) {
    }

    public DateField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    public DateField ( boolean required, Object initialValue, String dateFormat ) {
        super(required, initialValue);
        // A null or empty pattern leaves dateFormat null, so the shared default list is used.
        if ( dateFormat != null && dateFormat.length() > 0 ) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            // Text parsed with a given pattern is read in UTC, so a bare day becomes midnight UTC
            // rather than local midnight.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.dateFormat = format;
        }
    }

    /**
     * The given format is used as is, with its own zone and leniency, and each parse locks on it.
     */
    public DateField ( boolean required, Object initialValue, DateFormat dateFormat ) {
        super(required, initialValue);
        this.dateFormat = dateFormat;
    }

    public static DateField optionalDateField ( ) {
        return new DateField();
    }

    public static DateField requiredDateField ( ) {
        return new DateField(true, null);
    }

    @Override
    public Object toJava ( Object input ) throws ValidationException {
        Object extractedValue = super.toJava(input);
        if ( extractedValue == null ) {
            extractedValue = null;
        } else if ( ! ( extractedValue instanceof Date ) ) {
            boolean successfullyParsed = false;
            if ( extractedValue instanceof String ) {
                List<DateFormat> formats;
                if ( this.dateFormat != null ) {
                    formats = Arrays.asList(this.dateFormat);
                } else {
                    formats = DATE_FORMATS;
                }
                for ( DateFormat format : formats ) {
                    try {
                        // parse may stop before the end of the text, so trailing characters after
                        // a match are accepted. A format is shared and not thread-safe, so each
                        // parse holds its lock.
                        synchronized ( format ) {
                            extractedValue = format.parse((String) extractedValue);
                        }
                        successfullyParsed = true;
                        break;
                    } catch ( ParseException pe ) {
                        // ignore
                    }
                }
                // This is reached only after every format has failed. The message shows the
                // original string, because extractedValue is replaced only on success.
                if ( ! successfullyParsed ) {
                    throw new ValidationException(
                        DefaultValidationExceptionCode.UNABLE_TO_PARSE_DATE.getCode(),
                        "unable to parse date: " + extractedValue
                    );
                }
            } else if ( extractedValue instanceof Long ) {
                extractedValue = new Date((Long) extractedValue);
                successfullyParsed = true;
            } else if ( extractedValue instanceof Integer ) {
                // An Integer is also read as milliseconds here, whereas DateTimeField reads an
                // Integer as seconds.
                extractedValue = new Date(((Integer) extractedValue).longValue());
                successfullyParsed = true;
            } else if ( extractedValue instanceof Double ) {
                // The fraction is dropped, so 1500.9 becomes 1500 ms.
                extractedValue = new Date(((Double) extractedValue).longValue());
                successfullyParsed = true;
            }
            // Types not listed above, such as a Boolean or Float, end here because
            // successfullyParsed stays false. A String reaches this point only after a successful
            // parse.
            if ( ! successfullyParsed ) {
                throw new ValidationException(
                    DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(),
                    "unable to convert type: " + extractedValue
                );
            }
        }
        return extractedValue;
    }
}
