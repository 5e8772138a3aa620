/*
 * Builds an HTTP PUT that updates the current account. A UserUpdateContract read from the intent
 * is validated. Its gas type and three BikerProfile fields become request parameters, and those
 * parameters form the body of a PUT to the accounts/me path on the em.hostname host.
 */
package com.selvara.essencemotards.gasprice.service.requestbuilder;

import android.content.Intent;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.gasprice.model.BikerProfile;
import com.selvara.essencemotards.gasprice.service.contract.UserUpdateContract;
import com.selvara.httpfetcher.RequestParams;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpPut;

/**
 * RequestBuilder for UserUpdate contract
 * 
 */
public class UserUpdateRequestBuilder extends BasicRequestBuilder {

    @Override
    public final ResourceRequest build(Intent intent) {
        UserUpdateContract contract = new UserUpdateContract(intent);
        if (!contract.isValid()) {
            throw new IllegalArgumentException("Invalid user update params");
        }
        String urlString = Environment.getInstance().valueForProperty("em.hostname");
        StringBuilder builder = new StringBuilder(urlString);
        // The URL carries no query string; all the update data travels in the request body
        // attached below.
        builder.append("/api/1.0/accounts/me/");
        BikerProfile profile = contract.getProfile();
        RequestParams params = new RequestParams();
        // The gas type is sent in its toString form, while the profile values are passed exactly
        // as the profile returns them.
        params.put("gas_type", contract.getGasType().toString());
        params.put("biker_type", profile.getBikerType());
        params.put("bike_type", profile.getBikeType());
        params.put("genre", profile.getGenre());
        URL url;
        try {
            url = new URL(builder.toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }
        HttpPut httpRequest = new HttpPut(url.toString());
        // The parameters are attached only after the PUT is created from the URL; without this
        // step the PUT would carry no body.
        httpRequest.setEntity(params.getEntity());
        return new ResourceRequest(httpRequest);
    }
}
