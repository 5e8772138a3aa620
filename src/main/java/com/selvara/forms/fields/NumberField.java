/*
 * toJava first lets Field put the initial value in place of a null input. It then passes a Number
 * or String through BigDecimal to the subclass's fromDecimal, turning both parse and range
 * failures into ValidationException. Field.clean then checks the converted number.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.math.BigDecimal;

/**
 * Base of the number fields: a Number or a numeric String becomes the field's number type. Text
 * that is no number, a value an integer field cannot hold exactly, or any other type is refused.
 */
public abstract class NumberField extends Field {
    public NumberField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    /**
     * The value in the field's type; throws ArithmeticException when the type cannot hold it.
     */
    protected abstract Object fromDecimal ( BigDecimal value );

    @Override
    public Object toJava ( Object input ) throws ValidationException {
        Object extractedValue = super.toJava(input);
        // An empty String is no exception here: BigDecimal rejects it, so "" fails as unparsable
        // instead of reaching Field's required check.
        if ( extractedValue instanceof Number || extractedValue instanceof String ) {
            try {
                // Going through the text keeps a Double's printed digits, so 0.1 becomes
                // BigDecimal 0.1 rather than its binary expansion; trim lets " 42 " parse as 42.
                extractedValue = fromDecimal(new BigDecimal(extractedValue.toString().trim()));
            } catch ( NumberFormatException | ArithmeticException e ) {
                throw new ValidationException(
                    DefaultValidationExceptionCode.UNABLE_TO_PARSE_NUMBER.getCode(),
                    "unable to parse number: " + extractedValue
                );
            }
        } else if ( extractedValue != null ) {
            throw new ValidationException(
                DefaultValidationExceptionCode.UNABLE_TO_CONVERT_TYPE.getCode(),
                "unable to convert type: " + extractedValue
            );
        }
        // Null passes through unchanged, leaving the required rule to Field.clean.
        return extractedValue;
    }
}
