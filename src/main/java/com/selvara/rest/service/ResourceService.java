package com.selvara.rest.service;

import com.selvara.resourceprocessor.pipeline.Pipeline;

/**
 * A service that builds, by tag, the pipelines its processors run.
 */
public interface ResourceService {

    /**
     * A new pipeline for that tag ("LIST_DATA", "POST_DATA"), or null for an unknown tag.
     */
    Pipeline newPipeline(String pipelineTag);
}
