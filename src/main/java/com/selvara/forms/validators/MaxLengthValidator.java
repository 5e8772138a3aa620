/*
 * Measures the value's toString, so it works on any type, and throws a ValidationException with
 * the MAX_LENGTH code. Field.clean never hands it null or "".
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

/**
 * Refuses a value whose text is longer than the given length.
 */
public class MaxLengthValidator implements Validator {
    private final int maxLength;

    public MaxLengthValidator ( int maxLength ) {
        this.maxLength = maxLength;
    }

    @Override
    public void validate ( Object value ) throws ValidationException {
        // A length equal to maxLength passes: with 5, "abcde" is accepted and "abcdef" refused.
        if ( value.toString().length() > maxLength ) {
            throw new ValidationException(
                DefaultValidationExceptionCode.MAX_LENGTH.getCode(),
                "ensure this value has at most " + maxLength + " characters: " + value
            );
        }
    }
}
