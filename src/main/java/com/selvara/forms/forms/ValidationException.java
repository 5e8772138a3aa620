/*
 * A checked exception, so every caller of toJava, clean or validate must catch or declare it.
 */
package com.selvara.forms.forms;

/**
 * A value that a form field refuses, with a message saying why.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException ( String code, String message ) {
        super(message);
    }
}
