/*
 * Builds the HTTP GET for a nearest-stations lookup. A ListNearGasStationContract is read from the
 * intent and rejected if invalid. Its location and limit are then formatted onto the em.hostname
 * host plus the knn path, and the request is wrapped in a ResourceRequest.
 */
package com.selvara.essencemotards.gasprice.service.requestbuilder;

import android.content.Intent;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.gasprice.service.contract.ListNearGasStationContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;

/**
 * Builder for ListNearGasStation Intent
 * 
 */
public class ListNearGasStationRequestBuilder extends BasicRequestBuilder {

    @Override
    public final ResourceRequest build(Intent intent) {
        ListNearGasStationContract contract = new ListNearGasStationContract(intent);
        if (!contract.isValid()) {
            throw new IllegalArgumentException("Invalid list prices params");
        }
        String urlString = Environment.getInstance().valueForProperty("em.hostname");
        StringBuilder builder = new StringBuilder(urlString);
        builder.append("/api/1.0/knn/");
        // With Locale.ENGLISH and %f, a latitude of 43.6 and a limit of 10 give latitude=43.600000
        // and limit=10, whatever the device locale.
        String params = String.format(Locale.ENGLISH, "?latitude=%f&longitude=%f&limit=%d",
                contract.getLocation().getLatitude(),
                contract.getLocation().getLongitude(),
                contract.getLimit());
        builder.append(params);
        URL url;
        try {
            // A malformed URL, such as a hostname property with no scheme, surfaces as a
            // RuntimeException carrying only the original message.
            url = new URL(builder.toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }
        HttpGet httpRequest = new HttpGet(url.toString());
        return new ResourceRequest(httpRequest);
    }
}
