/*
 * The fetch stage of the resource pipeline. It takes the ResourceRequest input, sends its
 * HttpUriRequest through the shared fetcher and returns the body as text for the parser stage. A
 * response with no entity gives an empty string. Fetcher and I/O errors are wrapped in
 * PipelineException so the pipeline stops.
 */
package com.selvara.resourceprocessor.fetcher;

import android.content.Context;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Sends a ResourceRequest with a fetcher of the HttpFetcherFactory and gives the body as a String
 * (in the answer's charset, UTF-8 by default). A non-2xx answer or an I/O failure fails the stage.
 */
public class DefaultFetcherStage extends BasicStage {

    /**
     * Fetching needs no context: a caller that has none passes null.
     */
    public DefaultFetcherStage(Context context) {
        // The tag is this literal text, and Pipeline.getStage finds the stage only by an equal
        // string.
        super("DefaultPipeline.FETCHER_TAG");
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        // process is overridden, so the input is never split into items. It must be a
        // ResourceRequest; anything else throws ClassCastException, which is not a
        // PipelineException.
        ResourceRequest request = (ResourceRequest) input;
        try {
            HttpResponse response = HttpFetcherFactory.getInstance().getHttpFetcher().sendRequest(request.getRequest());
            // "UTF-8" applies only when the entity declares no charset of its own.
            return response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
        } catch (HttpFetcherException | IOException exception) {
            throw new PipelineException(exception);
        }
    }
}
