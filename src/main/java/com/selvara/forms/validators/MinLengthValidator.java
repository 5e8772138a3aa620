/*
 * Measures the value's toString, so it works on any type, and throws a ValidationException with
 * the MIN_LENGTH code. Field.clean never hands it null or "".
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

/**
 * Refuses a value whose text is shorter than the given length.
 */
public class MinLengthValidator implements Validator {
    private final int minLength;

    public MinLengthValidator ( int minLength ) {
        this.minLength = minLength;
    }

    @Override
    public void validate ( Object value ) throws ValidationException {
        // A length equal to minLength passes: with 3, "abc" passes and "ab" is refused; a number
        // counts its printed digits, so 42 has length 2.
        if ( value.toString().length() < minLength ) {
            throw new ValidationException(
                DefaultValidationExceptionCode.MIN_LENGTH.getCode(),
                "ensure this value has at least " + minLength + " characters: " + value
            );
        }
    }
}
