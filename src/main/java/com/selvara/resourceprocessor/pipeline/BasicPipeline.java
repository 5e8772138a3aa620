/*
 * Keeps stages in insertion order in a list. process feeds each stage the previous output and
 * stops at the first PipelineException, which reaches the caller.
 */
package com.selvara.resourceprocessor.pipeline;

import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs its stages one after the other; with no stage, the input is the result.
 */
public class BasicPipeline implements Pipeline {
    private final List<Stage> stages = new ArrayList<>();

    @Override
    public Stage getStage(String tag) {
        for (Stage stage : stages) {
            // Returns the first stage with an equal tag, so of two stages sharing a tag only the
            // earlier is found. A stage whose tag is null throws NullPointerException here.
            if (stage.getTag().equals(tag)) {
                return stage;
            }
        }
        return null;
    }

    @Override
    public void add(Stage stage) {
        stages.add(stage);
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        Object output = input;
        for (Stage stage : stages) {
            output = stage.process(output, extras);
        }
        return output;
    }
}
