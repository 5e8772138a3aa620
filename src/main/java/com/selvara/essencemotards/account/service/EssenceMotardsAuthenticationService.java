/*
 * Implements both network calls of BaseAuthenticationService against the host in em.hostname.
 * requestAccessToken posts the API key and device id and reads the token pair from the JSON reply.
 * checkAccess registers OAuth 1.0a credentials, built from the API key and secret and the token
 * pair, for that host, then sends the ping. Both take their fetcher from HttpFetcherFactory, whose
 * user agent onCreate sets through configureHttpFetcherFactory.
 */
package com.selvara.essencemotards.account.service;

import android.os.Bundle;

import com.selvara.authentication.account.BaseAuthenticationService;
import com.selvara.authentication.oauth10a.OAuth10ACredentials;
import com.selvara.authentication.oauth10a.OAuth10ASchemeFactory;
import com.selvara.environment.Environment;
import com.selvara.essencemotards.R;
import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.httpfetcher.RequestParams;
import com.selvara.logutils.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets and checks the device's token on the app's server: POST {em.hostname}/api/1.0/keychain/login/
 * and the OAuth-signed GET {em.hostname}/api/1.0/keychain/ping/.
 */
public class EssenceMotardsAuthenticationService extends BaseAuthenticationService {

	/**
	 * The no-argument constructor is the one the platform uses to create the service; the name
	 * labels its worker thread.
	 */
	public EssenceMotardsAuthenticationService() {
		super("EssenceMotardsAuthenticationService");
	}

	/**
	 * A 4xx answer refuses the token; no answer, or a server error, throws.
	 */
	@Override
	public boolean checkAccess(String tokenKey, String tokenSecret) throws HttpFetcherException {
		Environment environment = Environment.getInstance();
		String hostname = environment.valueForProperty("em.hostname");
		HttpFetcher fetcher = HttpFetcherFactory.getInstance().getHttpFetcher();
		try {
			URL url = new URL(hostname);
			// URL.getPort gives -1 when the URL names no port, so the scheme's default is used: an
			// http URL without a port scopes port 80, and one ending in :8001 scopes 8001.
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			// The scope ties these credentials to this host and port.
			fetcher.registerCredentials(new AuthScope(url.getHost(), port), new OAuth10ACredentials(
					environment.valueForProperty("em.api_key"), environment.valueForProperty("em.api_secret"), tokenKey, tokenSecret));
		} catch (MalformedURLException e) {
			// An unparsable em.hostname is a setup error, not a network one, so it escapes
			// unchecked rather than being read as a refused token.
			throw new RuntimeException(e);
		}
		fetcher.registerAuthScheme("oauth", new OAuth10ASchemeFactory());
		// The order lists "oauth" alone, naming it as the scheme to use.
		fetcher.registerAuthSchemesOrder(new String[] { "oauth" });
		try {
			fetcher.sendRequest(new HttpGet(hostname + "/api/1.0/keychain/ping/"));
			// Any answer the fetcher does not raise as an error counts as acceptance.
			return true;
		} catch (HttpFetcherException e) {
			// Integer division gives the status class: 401/100 is 4, so the token is refused and
			// removed; 503/100 is 5, and no response at all also rethrows, so the token is kept.
			if (e.getResponse() != null && e.getResponse().getStatusLine().getStatusCode() / 100 == 4) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public Bundle requestAccessToken(String udid) throws HttpFetcherException {
		RequestParams params = new RequestParams();
		params.put("api_key", Environment.getInstance().valueForProperty("em.api_key"));
		params.put("device_id", udid);
		params.put("os", "andr");
		params.put("bundle_id", getPackageName());
		HttpPost request = new HttpPost(Environment.getInstance().valueForProperty("em.hostname") + "/api/1.0/keychain/login/");
		request.setEntity(params.getEntity());
		try {
			// The reply is read as UTF-8 JSON; a missing "token_key" or "token_secret" makes
			// getString throw JSONException.
			JSONObject token = new JSONObject(EntityUtils.toString(HttpFetcherFactory.getInstance().getHttpFetcher().sendRequest(request).getEntity(), "UTF-8"));
			Bundle bundle = new Bundle(2);
			bundle.putString("token_key", token.getString("token_key"));
			bundle.putString("token_secret", token.getString("token_secret"));
			return bundle;
		} catch (IOException | JSONException e) {
			Log.e(getClass().getName(), "cannot read the token: " + e.getLocalizedMessage());
		}
		// Reached only after an unreadable reply; the base class then reports failure without
		// storing anything.
		return null;
	}

	@Override
	protected void configureHttpFetcherFactory() {
		// Sets the user agent on the factory singleton from which both network calls take their
		// fetcher.
		HttpFetcherFactory.getInstance().setUserAgent(HttpFetcher.buildUserAgent(this));
	}

	@Override
	protected String getServerAuthErrorMessage() {
		// Shown by LoginActivity as the failure text for every kind of failure.
		return getString(R.string.server_auth_error);
	}
}
