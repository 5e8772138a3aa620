/*
 * The checked base of the stage exceptions. Stages wrap library failures with the cause
 * constructor and report their own problems with a message.
 */
package com.selvara.resourceprocessor.pipeline;

/**
 * A stage could not turn its input into an output; the pipeline stops and reports it.
 */
public class PipelineException extends Exception {
    private static final long serialVersionUID = 1L;

    public PipelineException(String message) {
        super(message);
    }

    public PipelineException(Throwable cause) {
        super(cause);
    }
}
