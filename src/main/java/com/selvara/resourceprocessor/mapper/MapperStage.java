/*
 * Overrides processItem, so BasicStage still splits a Collection input and drops the nulls
 * returned here; a skipped resource just shrinks the output list. Workers are registered under
 * model names, and the worker found for a resource's model name gets the same extras as the stage.
 */
package com.selvara.resourceprocessor.mapper;

import com.selvara.logutils.Log;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

/**
 * Maps each decoded resource with the mapper registered under its model name. A resource with no
 * mapper, or one its mapper fails on, is logged and left out; the others go on.
 */
public class MapperStage extends BasicStage {

    public MapperStage() {
        super("DefaultPipeline.MAPPER_TAG");
    }

    @Override
    public Object processItem(Object item, Map<String, Object> extras) {
        DecodedResource resource = (DecodedResource) item;
        BasicStageWorker mapper = getWorker(resource.getModelName());
        if (mapper == null) {
            Log.w(getClass().getName(), "no mapper for model " + resource.getModelName());
            // Skipping returns null. For a single, non-Collection input, the stage's whole output
            // is then null.
            return null;
        }
        try {
            return mapper.process(resource, extras);
        } catch (PipelineException | RuntimeException exception) {
            Log.w(getClass().getName(), "cannot map " + resource.getModelName() + " " + resource.getIdentifier() + ": " + exception);
            return null;
        }
    }
}
