/*
 * Builds a POST request reporting the device's operating system, OS release and model to a
 * device-tracking endpoint. The Intent is only validated through PostDeviceInfosContract. The body
 * values come from constants and android.os.Build, and RequestParams turns them into the HttpPost
 * entity.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;
import android.os.Build;

import com.selvara.httpfetcher.RequestParams;
import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.PostDeviceInfosContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpPost;

/**
 * Used to send the device's OS, version and model to the server
 */
public final class PostDeviceInfosRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        PostDeviceInfosContract params = new PostDeviceInfosContract(intent);
        // Validation happens before the hostname is read, so an invalid Intent never reaches the
        // URL step.
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid post device infos params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        if (!url.toString().endsWith("/"))
            url.append("/");
        url.append("api/2.0/device-tracking/device/info/");

        URL finalUrl;
        try {
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        RequestParams postParams = new RequestParams();
        // operating_system is always the literal "android". The other two fields come from Build:
        // VERSION.RELEASE is the user-visible OS version string, and MODEL is the end-user device
        // name.
        postParams.put("operating_system", "android");
        postParams.put("version", Build.VERSION.RELEASE);
        postParams.put("model", Build.MODEL);

        HttpPost request = new HttpPost(finalUrl.toString());
        // The entity is taken from postParams only after all three values are put. A put after
        // this line would not be reflected in the body already attached.
        request.setEntity(postParams.getEntity());

        return new ResourceRequest(request);
    }
}
