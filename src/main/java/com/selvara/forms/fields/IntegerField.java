/*
 * intValueExact throws ArithmeticException for "2.5" or 3000000000, which NumberField reports as
 * unparsable, while "2.0" gives 2.
 */
package com.selvara.forms.fields;

import java.math.BigDecimal;

/**
 * Converts input to an Integer; a fraction or a value past its range is refused.
 */
public class IntegerField extends NumberField {
    public IntegerField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    @Override
    protected Object fromDecimal ( BigDecimal value ) {
        return value.intValueExact();
    }
}
