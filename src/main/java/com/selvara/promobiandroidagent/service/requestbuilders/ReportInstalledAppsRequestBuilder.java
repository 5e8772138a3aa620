/*
 * Builds a POST request that reports installed and uninstalled app ids. The ids from a validated
 * ReportInstalledAppsContract are joined into two comma-separated strings, placed in
 * RequestParams, and sent as the entity of an HttpPost to the apps/installs endpoint under the
 * configured hostname.
 */
package com.selvara.promobiandroidagent.service.requestbuilders;

import android.content.Intent;

import com.selvara.httpfetcher.RequestParams;
import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.contracts.ReportInstalledAppsContract;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpPost;

/**
 * Used to report installed and uninstalled apps to the promobi server (ids only)
 */
public class ReportInstalledAppsRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(final Intent intent) {

        ReportInstalledAppsContract params = new ReportInstalledAppsContract(intent);
        if (! params.isValid())
            throw new IllegalArgumentException("Invalid report installed/uninstalled apps params");

        String uri = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
        StringBuilder url = new StringBuilder(uri);
        if (!url.toString().endsWith("/"))
            url.append("/");
        url.append("api/1.0/apps/installs/");

        URL finalUrl;
        try {
            finalUrl = new URL(url.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }

        RequestParams postParams = new RequestParams();

        // ids are sent as comma-separated lists
        StringBuilder tmpString = new StringBuilder();
        // A comma is written before every id except the first, detected by the builder still being
        // empty. Ids 3, 7 and 12 give "3,7,12" with no trailing comma.
        for (long i : params.getInstalled()) {
            if (tmpString.length() != 0)
                tmpString.append(",");
            tmpString.append(i);
        }
        // An empty installed list still sends the field, with an empty string as its value.
        postParams.put("installed", tmpString.toString());

        // Resetting the length reuses the same builder. Without the reset, the uninstalled ids
        // would be appended after the installed ones, and the first uninstalled id would get a
        // leading comma.
        tmpString.setLength(0);
        for (long i : params.getUninstalled()) {
            if (tmpString.length() != 0)
                tmpString.append(",");
            tmpString.append(i);
        }
        postParams.put("uninstalled", tmpString.toString());

        HttpPost request = new HttpPost(finalUrl.toString());
        request.setEntity(postParams.getEntity());

        return new ResourceRequest(request);
    }
}
