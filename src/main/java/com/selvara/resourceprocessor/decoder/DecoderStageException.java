/*
 * A PipelineException subtype that only wraps a cause, so callers catching PipelineException also
 * receive it.
 */
package com.selvara.resourceprocessor.decoder;

import com.selvara.resourceprocessor.pipeline.PipelineException;

/**
 * A parsed document that cannot be decoded into resources.
 */
public class DecoderStageException extends PipelineException {
    private static final long serialVersionUID = 1L;

    public DecoderStageException(Throwable cause) {
        super(cause);
    }
}
