/*
 * Each constant's code is its name in lower case, taken with an English locale so it does not
 * depend on the device's language: UNABLE_TO_PARSE_NUMBER gives "unable_to_parse_number".
 */
package com.selvara.forms.forms;

import java.util.Locale;

/**
 * The codes of the rules that the form fields and validators check.
 */
public enum DefaultValidationExceptionCode {
    REQUIRED,
    MIN_LENGTH,
    MAX_LENGTH,
    UNABLE_TO_CONVERT_TYPE,
    UNABLE_TO_PARSE_BOOLEAN,
    UNABLE_TO_PARSE_DATE,
    UNABLE_TO_PARSE_DATE_TIME,
    UNABLE_TO_PARSE_NUMBER;

    /**
     * The lower-case name, e.g. "required".
     */
    public String getCode ( ) {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
