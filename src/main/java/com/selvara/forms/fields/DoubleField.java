/*
 * Narrows the parsed BigDecimal with doubleValue, which rounds instead of refusing: "0.1" becomes
 * the nearest double.
 */
package com.selvara.forms.fields;

import java.math.BigDecimal;

/**
 * Converts input to a Double.
 */
public class DoubleField extends NumberField {
    public DoubleField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    @Override
    protected Object fromDecimal ( BigDecimal value ) {
        return value.doubleValue();
    }
}
