/*
 * Subclasses build a ResourceRequest from an intent; addOptionsInPath is their helper for query
 * strings.
 */
package com.selvara.rest.service.requestbuilders;

import android.content.Intent;
import android.net.Uri;

import com.selvara.resourceprocessor.fetcher.ResourceRequest;

import java.util.Map;

/**
 * Turns a contract's intent back into the request that the pipeline sends.
 */
public abstract class BasicRequestBuilder {

    public abstract ResourceRequest build(Intent intent);

    /**
     * Appends the params with a non-null value to the url's query, encoded.
     */
    protected void addOptionsInPath(StringBuilder url, Map<String, String> params) {
        // Uses '&' when the url already has a query. E.g. "/list?page=2" plus {q: "a b"} gives
        // "/list?page=2&q=a%20b". Params follow the map's iteration order.
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
                separator = '&';
            }
        }
    }
}
