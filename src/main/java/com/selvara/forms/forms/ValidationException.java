package com.selvara.forms.forms;

/**
 * A value that a form field refuses, with the code of the rule it breaks.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String code;

    public ValidationException ( String code, String message ) {
        super(message);
        this.code = code;
    }

    public String getCode ( ) {
        return code;
    }
}
