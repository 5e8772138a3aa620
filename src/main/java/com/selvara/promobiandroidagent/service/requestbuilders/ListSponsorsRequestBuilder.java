/*
 * Builds a GET request listing the sponsors of one zone. The zone id from a validated
 * ListSponsorsContract becomes a path segment under the configured hostname, and no query
 * parameters or body are added.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ListSponsorsContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

/**
 * Used to list sponsors of a given zone
 */
public final class ListSponsorsRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ListSponsorsContract params = new ListSponsorsContract(intent);
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid list sponsors params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        // The StringBuilder constructor throws NullPointerException if the hostname property
        // yields null.
        StringBuilder url = new StringBuilder(uri);
        if (!url.toString().endsWith("/"))
            url.append("/");
        // The zone id is inserted by %s exactly as its string form, with no URL encoding. For
        // example, an id of 42 gives "sponsors/api/1.0/zone/42/".
        url.append(String.format("sponsors/api/1.0/zone/%s/", params.getZoneId()));

        URL finalUrl;
        try {
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        HttpGet request = new HttpGet(finalUrl.toString());

        return new ResourceRequest(request);
    }
}
