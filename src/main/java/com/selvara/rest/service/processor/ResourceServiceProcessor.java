/*
 * A processor is made for one intent and run once. process asks the service for a new pipeline by
 * tag, builds the request from the intent, and runs it with an extras map holding the context
 * under both the merger's and the mappers' keys. The outcome stays in fields that isSuccess,
 * getLastResult and getLastError read afterwards.
 */
package com.selvara.rest.service.processor;

import android.content.Intent;

import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.pipeline.Pipeline;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;
import com.selvara.rest.orm.merger.worker.ORMMerger;
import com.selvara.rest.service.ResourceService;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the request that its builder makes of the intent through the service's pipeline of its tag,
 * with the context the mappers and the merger read. It never throws: a failure is its last error.
 */
public class ResourceServiceProcessor implements ServiceProcessor {
    private final Intent intent;
    private final BasicRequestBuilder builder;
    private final ResourceService service;
    private final String pipelineTag;
    /**
     * Stays false until a run finishes without throwing; a failed run leaves it false and
     * lastResult unchanged.
     */
    private boolean success = false;
    private Object lastResult = null;
    private Object lastError = null;

    public ResourceServiceProcessor(Intent intent, BasicRequestBuilder builder, ResourceService service, String pipelineTag) {
        this.intent = intent;
        this.builder = builder;
        this.service = service;
        this.pipelineTag = pipelineTag;
    }

    /**
     * For pipelines that store nothing.
     */
    @Override
    public void process() {
        process(null);
    }

    /**
     * The error is the failure's text.
     */
    public void process(ManagedObjectContext moc) {
        try {
            Pipeline pipeline = service.newPipeline(pipelineTag);
            Map<String, Object> extras = new HashMap<String, Object>();
            // Both keys get the same context, which is null when called through process().
            extras.put(ORMMerger.EXTRAS_MERGER_MOC, moc);
            extras.put(BaseORMMapper.EXTRAS_PARSER_MOC, moc);
            // An unknown tag gives a null pipeline, so the NullPointerException here becomes the
            // recorded error like any other failure.
            lastResult = pipeline.process(builder.build(intent), extras);
            success = true;
        } catch (Exception e) {
            Log.w(getClass().getName(), "failed to process " + intent.getAction() + ": " + e);
            // String.valueOf gives the exception's class and message, e.g. "java.io.IOException:
            // timeout", a String a Bundle can carry.
            lastError = String.valueOf(e);
        }
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public Object getLastResult() {
        return lastResult;
    }

    @Override
    public Object getLastError() {
        return lastError;
    }
}
