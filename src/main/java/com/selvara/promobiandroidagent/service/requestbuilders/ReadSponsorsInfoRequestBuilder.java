/*
 * Builds a GET request for sponsor information in a partition near a location. A validated
 * ReadSponsorsInfoContract supplies an optional partition, which forms a path segment, and a
 * location, whose coordinates are handed to the inherited addOptionsInPath. The builder's final
 * text is parsed into the HttpGet URL.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ReadSponsorsInfoContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Used to get sponsors info of a given partition ("france" by default) near a location
 */
public final class ReadSponsorsInfoRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ReadSponsorsInfoContract params = new ReadSponsorsInfoContract(intent);
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid read sponsors info params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        if (! url.toString().endsWith("/"))
            url.append("/");
        // A null partition falls back to "france", giving "sponsors/api/1.0/info/france/". Any
        // non-null value, including an empty string, is used as given.
        url.append(String.format("sponsors/api/1.0/info/%s/", params.getPartition() != null ? params.getPartition() : "france"));

        /*
         * Builds GET params
         */
        Map<String, String> getParams = new HashMap<String, String>();

        // getLocation() is read twice with no null check here. Fixed English formatting keeps a
        // dot separator, so 45.75 becomes "45.750000".
        getParams.put("latitude", String.format(Locale.ENGLISH, "%f", params.getLocation().getLatitude()));
        getParams.put("longitude", String.format(Locale.ENGLISH, "%f", params.getLocation().getLongitude()));

        // addOptionsInPath receives the builder itself, and url is read after the call, so its
        // changes reach the request.
        addOptionsInPath(url, getParams);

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
