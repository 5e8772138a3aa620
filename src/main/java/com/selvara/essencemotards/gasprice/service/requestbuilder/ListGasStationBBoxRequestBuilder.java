/*
 * Turns a bounding-box listing intent into an HTTP GET. The intent is read through a
 * ListGasStationBBoxContract and checked first. The em.hostname property from Environment is then
 * joined to the bbox path and a query string, and the request is wrapped in a ResourceRequest.
 */
package com.selvara.essencemotards.gasprice.service.requestbuilder;

import android.content.Intent;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.gasprice.service.contract.ListGasStationBBoxContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;

/**
 * Builder for ListGasStationBBox request
 * 
 */
public class ListGasStationBBoxRequestBuilder extends BasicRequestBuilder {

    @Override
    public ResourceRequest build(Intent intent) {
        ListGasStationBBoxContract contract = new ListGasStationBBoxContract(intent);
        // An invalid contract fails fast with IllegalArgumentException, so no URL is built from a
        // contract that fails its own checks.
        if (!contract.isValid()) {
            throw new IllegalArgumentException("Invalid list prices params");
        }
        String urlString = Environment.getInstance().valueForProperty("em.hostname");
        StringBuilder builder = new StringBuilder(urlString);
        builder.append("/api/1.0/bbox/");
        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, so a
        // minimum latitude of 48.85 becomes min_lat=48.850000.
        String params = String.format(Locale.ENGLISH, "?min_lat=%f&max_lat=%f&min_lng=%f&max_lng=%f&limit=%d",
                contract.getBbox().getMinLatitude(),
                contract.getBbox().getMaxLatitude(),
                contract.getBbox().getMinLongitude(),
                contract.getBbox().getMaxLongitude(),
                contract.getLimit());
        builder.append(params);
        URL url;
        try {
            // Parsing through URL rejects a malformed hostname property, for example one with no
            // scheme; the checked exception is rethrown unchecked with only its message.
            url = new URL(builder.toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }
        HttpGet httpRequest = new HttpGet(url.toString());
        return new ResourceRequest(httpRequest);
    }
}
