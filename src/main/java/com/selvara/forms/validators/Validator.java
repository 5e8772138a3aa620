/*
 * One check on a converted field value; failing it throws ValidationException.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.ValidationException;

/**
 * A rule that a field's converted value must keep.
 */
public interface Validator {
    void validate ( Object value ) throws ValidationException;
}
