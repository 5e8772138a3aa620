/*
 * A PipelineException carrying only a message; a mapper throwing it inside MapperStage gets its
 * resource logged and skipped.
 */
package com.selvara.resourceprocessor.mapper;

import com.selvara.resourceprocessor.pipeline.PipelineException;

/**
 * A decoded resource that cannot be mapped to the local model.
 */
public class MapperStageException extends PipelineException {
    private static final long serialVersionUID = 1L;

    public MapperStageException(String message) {
        super(message);
    }
}
