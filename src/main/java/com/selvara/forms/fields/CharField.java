/*
 * Converts a form value to a String after the base Field's toJava extracts it. Strings pass
 * through, while numbers, Booleans, Dates and date4j DateTime values are formatted as text. Other
 * types raise a ValidationException. The four-argument constructor adds min- and max-length
 * validators when those bounds are given.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.MaxLengthValidator;
import com.selvara.forms.validators.MinLengthValidator;

import hirondelle.date4j.DateTime;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CharField extends Field {
    public CharField ( ) {
    }

    public CharField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    public CharField ( boolean required, Object initialValue, Integer minLength, Integer maxLength ) {
        super(required, initialValue);
        // A null bound adds no validator, so either limit can be left open.
        if ( minLength != null ) {
            addValidator(new MinLengthValidator(minLength));
        }
        if ( maxLength != null ) {
            addValidator(new MaxLengthValidator(maxLength));
        }
    }

    public static CharField optionalCharField ( ) {
        return new CharField();
    }

    public static CharField requiredCharField ( ) {
        return new CharField(true, null);
    }

    @Override
    public Object toJava ( Object input ) throws ValidationException {
        Object extractedValue = super.toJava(input);
        if ( extractedValue == null ) {
            extractedValue = null;
        } else if ( ! ( extractedValue instanceof String ) ) {
            if ( extractedValue instanceof Number ) {
                // The output follows the default locale and its grouping, so 1234.5 becomes
                // "1,234.5" under a US default and the text differs between devices.
                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                extractedValue = format.format(extractedValue);
            } else if ( extractedValue instanceof Boolean ) {
                extractedValue = String.valueOf(((Boolean) extractedValue).booleanValue());
            } else if ( extractedValue instanceof Date ) {
                // This uses the default locale's default date-time style, so the wording depends
                // on the device settings.
                extractedValue = SimpleDateFormat.getDateTimeInstance().format((Date) extractedValue);
            } else if ( extractedValue instanceof DateTime ) {
                // The DateTime holds wall-clock fields with no zone, so they are read in the
                // default zone to get an instant, which is then formatted like a Date.
                long timestamp = ((DateTime) extractedValue).getMilliseconds(TimeZone.getDefault());
                Date date = new Date(timestamp);
                extractedValue = SimpleDateFormat.getDateTimeInstance().format(date);
            } else {
                throw new ValidationException(
                    DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(),
                    "unable to convert type: " + extractedValue
                );
            }
        }
        return extractedValue;
    }
}
