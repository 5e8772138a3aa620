/*
 * Subclasses turn one input, with the run's extras map, into an output; the stage field stays null
 * until setStage gives the worker its owning stage.
 */
package com.selvara.resourceprocessor.pipeline.stage;

import com.selvara.resourceprocessor.pipeline.PipelineException;

import java.util.Map;

/**
 * Does a stage's work on one input; it knows the stage it is registered in.
 */
public abstract class BasicStageWorker {
    private Stage stage = null;

    public abstract Object process(Object input, Map<String, Object> extras) throws PipelineException;

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
