/*
 * Builds a GET request for the details of one sponsor. The sponsor id from a validated
 * ReadSponsorContract becomes a path segment of the sponsors page endpoint under the configured
 * hostname, and the request carries no parameters.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ReadSponsorContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

/**
 * Used to get details of a given sponsor
 */
public final class ReadSponsorRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ReadSponsorContract params = new ReadSponsorContract(intent);
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid read sponsor params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        if (! url.toString().endsWith("/"))
            url.append("/");
        // The id is formatted with %s, so it appears exactly as its string form. For example, id 7
        // gives "sponsors/api/1.0/page/7/".
        url.append(String.format("sponsors/api/1.0/page/%s/", params.getSponsorId()));

        URL finalUrl;
        try {
            // Parsing validates the assembled text; a failure surfaces as RuntimeException, not as
            // MalformedURLException.
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        HttpGet request = new HttpGet(finalUrl.toString());

        return new ResourceRequest(request);
    }
}
