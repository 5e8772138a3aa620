/*
 * clean is the entry point: it calls toJava, which subclasses override to convert the input, then
 * applies the required rule or the validators to the converted value. Subclasses add validators
 * through addValidator, and clean runs them in the order they were added.
 */
package com.selvara.forms.fields;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;
import com.selvara.forms.validators.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the form fields: toJava converts a loose input to the field's Java value, and clean
 * then checks that a required field has a value and that a value keeps the field's validators.
 */
public abstract class Field {
    private final boolean required;
    /**
     * Used in place of a null input; subclasses convert it just like an input.
     */
    private final Object initialValue;
    private final List<Validator> validators = new ArrayList<Validator>();

    public Field ( ) {
        this(false, null);
    }

    public Field ( boolean required, Object initialValue ) {
        this.required = required;
        this.initialValue = initialValue;
    }

    /**
     * The input, or the initial value when the input is null; subclasses convert what this gives.
     */
    public Object toJava ( Object input ) throws ValidationException {
        return input != null ? input : initialValue;
    }

    protected void addValidator ( Validator validator ) {
        validators.add(validator);
    }

    /**
     * The converted value. A null or empty value is refused when the field is required and is
     * given back unchecked otherwise.
     */
    public Object clean ( Object input ) throws ValidationException {
        Object value = toJava(input);
        // An empty string counts as missing, so validators never see null or "".
        if ( value == null || "".equals(value) ) {
            if ( required ) {
                throw new ValidationException(
                    DefaultValidationExceptionCode.REQUIRED.getCode(),
                    "this field is required"
                );
            }
        } else {
            for ( Validator validator : validators ) {
                // The first failing validator's exception propagates, and the later ones do not
                // run.
                validator.validate(value);
            }
        }
        // The converted value is returned, not the raw input.
        return value;
    }
}
