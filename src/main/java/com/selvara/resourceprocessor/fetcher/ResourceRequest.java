/*
 * Wraps the request so the pipeline's first stage gets a typed input; DefaultFetcherStage sends it
 * unchanged.
 */
package com.selvara.resourceprocessor.fetcher;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The HTTP request a pipeline starts from.
 */
public class ResourceRequest {
    private final HttpUriRequest request;

    public ResourceRequest(HttpUriRequest request) {
        this.request = request;
    }

    public HttpUriRequest getRequest() {
        return request;
    }
}
