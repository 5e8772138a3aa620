/*
 * Converts a form value to a Boolean after the base Field's toJava has extracted it. A Boolean
 * passes through, a number is true when its int value is non-zero, and a string is matched
 * case-insensitively against fixed yes and no word lists. Any other type, or a string in neither
 * list, raises a ValidationException whose code names the failure.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BooleanField extends Field {
    private static final List<String> YES_STRING_VALUES;
    private static final List<String> NO_STRING_VALUES;
    static {
        // Matching is exact after lowercasing, so a string with surrounding spaces fails. "None"
        // and "NULL" give false, not null.
        YES_STRING_VALUES = Arrays.asList("yes", "y", "true", "t", "1", "oui");
        NO_STRING_VALUES = Arrays.asList("no", "n", "false", "f", "0", "non", "none", "null");
    }

    public BooleanField ( ) {
    }

    public BooleanField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    public static BooleanField optionalBooleanField ( ) {
        return new BooleanField();
    }

    public static BooleanField requiredBooleanField ( ) {
        return new BooleanField(true, null);
    }

    @Override
    public Object toJava ( Object input ) throws ValidationException {
        Object extractedValue = super.toJava(input);
        if ( extractedValue == null ) {
            extractedValue = null;
        } else if ( ! ( extractedValue instanceof Boolean ) ) {
            if ( extractedValue instanceof Number ) {
                // intValue truncates first, so 0.5 becomes 0 and gives false, while 2 gives true.
                extractedValue = ( ( (Number) extractedValue ).intValue() != 0 );
            } else if ( extractedValue instanceof String ) {
                // Locale.ENGLISH keeps the lowercasing independent of the default locale, so "YES"
                // still matches the list.
                String extractedString = ( (String) extractedValue ).toLowerCase(Locale.ENGLISH);
                if ( YES_STRING_VALUES.contains(extractedString) ) {
                    extractedValue = true;
                } else if ( NO_STRING_VALUES.contains(extractedString) ) {
                    extractedValue = false;
                } else {
                    throw new ValidationException(
                        DefaultValidationExceptionCode.UNABLE_TO_PARSE_BOOLEAN.getCode(),
                        "unable to parse boolean: " + extractedValue
                    );
                }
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
