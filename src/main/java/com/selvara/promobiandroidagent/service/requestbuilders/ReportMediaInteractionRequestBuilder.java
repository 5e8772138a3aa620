/*
 * Builds a POST request that records one interaction with a campaign media item. The media id from
 * a validated ReportMediaInteractionContract selects the endpoint path. The interaction type and
 * device identifier go into a form entity built by RequestParams and attached to the HttpPost.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.httpfetcher.RequestParams;
import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ReportMediaInteractionContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpPost;

/**
 * Used to save an interaction to the server promobi
 */
public final class ReportMediaInteractionRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ReportMediaInteractionContract params = new ReportMediaInteractionContract(intent);
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid report media interaction params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        if (! url.toString().endsWith("/"))
            url.append("/");
        // The media id is written into the path by %s. For example, id 15 gives
        // "api/2.0/campaigns/media/15/interaction/".
        url.append(String.format("api/2.0/campaigns/media/%s/interaction/", params.getMediaId()));

        URL finalUrl;
        try {
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        // building post parameters
        RequestParams postParams = new RequestParams();
        // interaction_type is the interaction's toString() form. getInteraction() is dereferenced
        // here, so a null interaction throws NullPointerException at this point.
        postParams.put("interaction_type", params.getInteraction().toString());
        // The device field carries the contract's udid value as returned, with no transformation.
        postParams.put("device", params.getUdid());

        HttpPost request = new HttpPost(finalUrl.toString());
        request.setEntity(postParams.getEntity());

        return new ResourceRequest(request);
    }
}
