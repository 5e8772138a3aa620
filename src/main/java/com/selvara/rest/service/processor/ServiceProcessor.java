/*
 * A processor runs once through process, then reports whether it worked, with its result or its
 * error.
 */
package com.selvara.rest.service.processor;

/**
 * Does the work an intent asks of a service; its outcome is what a Bundle can carry.
 */
public interface ServiceProcessor {

    void process();

    boolean isSuccess();

    /**
     * Serializable, Parcelable or null.
     */
    Object getLastResult();

    /**
     * A readable error, or null.
     */
    Object getLastError();
}
