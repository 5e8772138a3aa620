/*
 * Builds a GET request for interstitials near the Intent's location. A validated
 * ListInterstitialsContract provides the coordinates, which are added through the inherited
 * addOptionsInPath onto the campaigns/interstitials path under the configured hostname. The URL is
 * then parsed and wrapped in an HttpGet.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ListInterstitialsContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Used to get interstitials that match Intent extras (ListInterstitialsContract)
 */
public final class ListInterstitialsRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ListInterstitialsContract params = new ListInterstitialsContract(intent);
        // Throwing here means no request is built from an invalid Intent; the caller receives
        // IllegalArgumentException instead.
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid list interstitials params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        if (! url.toString().endsWith("/"))
            url.append("/");
        url.append("api/2.0/campaigns/interstitials/");

        /*
         * Builds GET params
         */
        Map<String, String> getParams = new HashMap<String, String>();

        // Coordinates are formatted with a fixed English locale and six decimals, so -0.1276 is
        // sent as "-0.127600" on every device.
        getParams.put("latitude", String.format(Locale.ENGLISH, "%f", params.getLocation().getLatitude()));
        getParams.put("longitude", String.format(Locale.ENGLISH, "%f", params.getLocation().getLongitude()));

        // The HashMap keeps no key order, so the order in which latitude and longitude are read
        // from getParams is not fixed.
        addOptionsInPath(url, getParams);

        URL finalUrl;
        try {
            // A malformed URL is rethrown as an unchecked RuntimeException built from the
            // localized message, so build declares no checked exception.
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        HttpGet request = new HttpGet(finalUrl.toString());

        return new ResourceRequest(request);
    }
}
