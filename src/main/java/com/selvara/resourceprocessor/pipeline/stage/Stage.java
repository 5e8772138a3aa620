/*
 * A stage is named by its tag, holds workers under string keys, and turns each input, with the
 * run's extras map, into an output, throwing PipelineException on failure.
 */
package com.selvara.resourceprocessor.pipeline.stage;

import com.selvara.resourceprocessor.pipeline.PipelineException;

import java.util.Map;

/**
 * One step of a pipeline, known by its tag, doing its work through the workers registered by key.
 */
public interface Stage {

    String getTag();

    void register(BasicStageWorker worker, String key);

    /**
     * The worker registered under that key, or null.
     */
    BasicStageWorker getWorker(String key);

    Object process(Object input, Map<String, Object> extras) throws PipelineException;
}
