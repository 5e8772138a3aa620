/*
 * longValueExact throws ArithmeticException for "1.5" or anything past Long.MAX_VALUE, which
 * NumberField reports as unparsable, while "7.00" gives 7.
 */
package com.selvara.forms.fields;

import java.math.BigDecimal;

/**
 * Converts input to a Long; a fraction or a value past its range is refused.
 */
public class LongIntegerField extends NumberField {
    public LongIntegerField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    @Override
    protected Object fromDecimal ( BigDecimal value ) {
        return value.longValueExact();
    }
}
