/*
 * Keeps the BigDecimal that NumberField parsed, so "1.50" stays 1.50 with its scale rather than
 * becoming a binary double.
 */
package com.selvara.forms.fields;

import java.math.BigDecimal;

/**
 * Converts input to a BigDecimal, as exact as its text.
 */
public class DecimalField extends NumberField {
    public DecimalField ( boolean required, Object initialValue ) {
        super(required, initialValue);
    }

    @Override
    protected Object fromDecimal ( BigDecimal value ) {
        return value;
    }
}
