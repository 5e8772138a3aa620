/*
 * Builds the HTTP GET request that lists promoted apps. The Intent is wrapped in a
 * ListAppsContract and must pass isValid. The configured hostname is then joined to a fixed
 * versioned path and the result is wrapped in a ResourceRequest.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ListAppsContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

/**
 * Used to "list promoted apps"
 */
public class ListAppsRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ListAppsContract params = new ListAppsContract(intent);
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid list apps params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        // A slash is added only when the hostname lacks one, so a value configured either way
        // yields exactly one slash before the path.
        if (! url.toString().endsWith("/"))
            url.append("/");
        url.append("api/1.0/apps/apps/");

        URL finalUrl;
        try {
            // Parsing the text here rejects a malformed hostname, such as one without a protocol,
            // before any request object exists.
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        HttpGet request = new HttpGet(finalUrl.toString());

        return new ResourceRequest(request);
    }
}
