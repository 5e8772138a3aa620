/*
 * Actions are mapped to request builders through register. canHandle and getProcessor look up the
 * intent's action in that map, and every processor they build shares this factory's pipeline tag.
 */
package com.selvara.rest.service.processor;

import android.content.Context;
import android.content.Intent;

import com.selvara.rest.service.ResourceService;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives, for each registered action, a processor that runs the request builder's request through
 * the service's pipeline of this factory's tag.
 */
public class ResourceServiceProcessorFactory implements ServiceProcessorFactory {
    private final String pipelineTag;
    private final Map<String, BasicRequestBuilder> builders = new HashMap<String, BasicRequestBuilder>();

    public ResourceServiceProcessorFactory(String pipelineTag) {
        this.pipelineTag = pipelineTag;
    }

    public void register(BasicRequestBuilder builder, String action) {
        // A second registration for the same action replaces the first builder.
        builders.put(action, builder);
    }

    @Override
    public boolean canHandle(Intent intent) {
        return builders.containsKey(intent.getAction());
    }

    /**
     * The context is the ResourceService that runs the processor.
     */
    @Override
    public ResourceServiceProcessor getProcessor(Intent intent, Context context) {
        BasicRequestBuilder builder = builders.get(intent.getAction());
        // Makes a new processor per call. A context that is not a ResourceService fails the cast,
        // and an unregistered action gives null.
        return builder != null ? new ResourceServiceProcessor(intent, builder, (ResourceService) context, pipelineTag) : null;
    }
}
