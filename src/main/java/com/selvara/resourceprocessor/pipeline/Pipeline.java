/*
 * Implemented by BasicPipeline. Stages are looked up by tag and share one extras map across a run,
 * so a value one stage puts there is visible to the later ones.
 */
package com.selvara.resourceprocessor.pipeline;

import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.Map;

/**
 * An ordered chain of stages: each stage's output is the next stage's input.
 */
public interface Pipeline {

    /**
     * The stage added under that tag, or null.
     */
    Stage getStage(String tag);

    /**
     * Stages run in the order they are added.
     */
    void add(Stage stage);

    /**
     * Runs the stages in order, each with the same extras, and returns the last output.
     */
    Object process(Object input, Map<String, Object> extras) throws PipelineException;
}
