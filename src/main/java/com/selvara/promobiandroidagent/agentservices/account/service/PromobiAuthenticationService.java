/*
 * Talks to the backend's keychain endpoints to get and check an OAuth 1.0a token pair for this
 * device. requestAccessToken posts the API key, device id, SDK version, platform and package name
 * to the login endpoint, then turns the JSON reply into a bundle holding token_key and
 * token_secret. checkAccess signs a ping request, through configureHttpFetcher, with the API key
 * and secret plus a given token pair, and treats any 2xx reply as valid.
 * configureHttpFetcherFactory sets a shared user agent on the fetcher factory, and every endpoint
 * and key is read from the environment singleton.
 */
package com.selvara.promobiandroidagent.agentservices.account.service;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.selvara.authentication.account.BaseAuthenticationService;
import com.selvara.authentication.oauth10a.OAuth10ACredentials;
import com.selvara.authentication.oauth10a.OAuth10ASchemeFactory;
import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.httpfetcher.RequestParams;
import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.service.PromobiEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public class PromobiAuthenticationService extends BaseAuthenticationService {

	public PromobiAuthenticationService() {
		super("PromobiAuthenticationService");
	}

	@Override
	public boolean checkAccess(String tokenKey, String tokenSecret) {
		HttpFetcher varHttpFetcher = HttpFetcherFactory.getInstance().getHttpFetcher();
		String varBaseUrl = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
		String varUrl = String.format("%s/api/1.0/keychain/ping/", varBaseUrl);
		HttpGet varRequest = new HttpGet(varUrl);
		// Credentials must be registered on this fetcher before sendRequest, so the ping is signed
		// with both the API key pair and the token pair being checked.
		configureHttpFetcher(varHttpFetcher, tokenKey, tokenSecret);
		HttpResponse varResponse = null;

		try {
			varResponse = varHttpFetcher.sendRequest(varRequest);
		} catch (HttpFetcherException varException) {
			// A failed request can still carry the server's reply, so its status is judged below;
			// a null response falls through to false.
			varResponse = varException.getResponse();
			Log.e(this.getClass().getName(), "onFailure" + varException);
		}
		if (varResponse != null) {
			// Integer division keeps the status class: 204 / 100 = 2 passes, while 401 / 100 = 4
			// or 500 / 100 = 5 fails.
			return ((varResponse.getStatusLine().getStatusCode() / 100) == 2); //2xx code
		} else {
			return false;
		}
	}

	@Override
	public Bundle requestAccessToken(String udid) throws HttpFetcherException {
		// Stays null when reading the body throws IOException, or when parsing throws
		// JSONException before the bundle is built. An HttpFetcherException from sendRequest is
		// not caught and reaches the caller.
		Bundle varBundle = null;
		HttpFetcher varHttpFetcher = HttpFetcherFactory.getInstance().getHttpFetcher();
		String varBaseUrl = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
		String varKey = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_API_KEY);

		RequestParams varParams = new RequestParams();
		varParams.put("api_key", varKey);
		varParams.put("device_id", udid);
		varParams.put("sdk_version", PromobiAgent.getInstance().getVersion());
		varParams.put("os", "andr");
		String varBundleId = PromobiAgent.getInstance().getContext().getApplicationContext().getPackageName();
		varParams.put("bundle_id", varBundleId);

		Log.i(this.getClass().getName(), ">>> requestAccessToken " + (varBundleId) + " " + (udid));

		HttpPost varHttpRequest = new HttpPost(String.format("%s/api/1.0/keychain/login/", varBaseUrl));
		varHttpRequest.setEntity(varParams.getEntity());

		try {
			Log.d(this.getClass().getName(), "requesting access token" + varHttpRequest.getURI().toString());
			HttpResponse lResponse = varHttpFetcher.sendRequest(varHttpRequest);
			BufferedReader varStreamReader = new BufferedReader(new InputStreamReader(lResponse.getEntity().getContent()));
			StringBuilder varResponseStrBuilder = new StringBuilder();

			String inputStr;
			// Lines are joined without separators, which leaves the meaning of a JSON body
			// unchanged.
			while ((inputStr = varStreamReader.readLine()) != null)
				varResponseStrBuilder.append(inputStr);

			JSONTokener varJSONTokener = new JSONTokener(varResponseStrBuilder.toString());
			// The body is expected to parse to a JSON object whose token_key and token_secret
			// values are strings.
			JSONObject varJSONReponse = (JSONObject) varJSONTokener.nextValue();
			varBundle = new Bundle(2);
			varBundle.putString("token_key", (String) varJSONReponse.get("token_key"));
			varBundle.putString("token_secret", (String) varJSONReponse.get("token_secret"));

		} catch (IOException ioEx) {
			Log.e(this.getClass().getName(), "onFailure" + ioEx);
		} catch (JSONException ex) {
			Log.e(this.getClass().getName(), "onFailure" + ex);
		}

		return varBundle;
	}

	/**
	 * Scopes OAuth 1.0a credentials to the backend host and port: the API key and secret form the
	 * consumer pair, joined by the given token pair. It then registers "oauth" as the only scheme
	 * in the fetcher's preferred order.
	 */
	private void configureHttpFetcher(HttpFetcher pHttpFetcher, String pTokenKey, String pTokenSecret) {
		String varKey = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_API_KEY);
		String varSecret = PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_API_SECRET);
		try {
			URL varBaseUrl = new URL(PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME));
			int varPort = varBaseUrl.getPort() != -1 ? varBaseUrl.getPort() : varBaseUrl.getDefaultPort();
			AuthScope varAuthScope = new AuthScope(varBaseUrl.getHost(), varPort);
			Credentials varCredentials = new OAuth10ACredentials(varKey, varSecret, pTokenKey, pTokenSecret);
			pHttpFetcher.registerCredentials(varAuthScope, varCredentials);
			pHttpFetcher.registerAuthScheme("oauth", new OAuth10ASchemeFactory());
			pHttpFetcher.registerAuthSchemesOrder(new String[]{
					"oauth"}
					);
		} catch (MalformedURLException ex) {
			Log.e(this.getClass().getName(), "Cannot parse hostname as url: " + ex.getLocalizedMessage());
			// An unparsable hostname is rethrown unchecked, so checkAccess aborts before any
			// request is sent.
			throw new RuntimeException(ex);
		}
	}

	@Override
	protected void configureHttpFetcherFactory() {
		// compute user agent ie pkg.name/version (android release)
		try {
			String varPackageName = PromobiAgent.getInstance().getContext().getPackageName();
			String varVersionName = PromobiAgent.getInstance().getContext()
					.getPackageManager().getPackageInfo(varPackageName, 0).versionName;
			String varAndroidRelease = Build.VERSION.RELEASE;
			// Gives a user agent such as com.example.app/1.2 (4.4.2): the package name, then
			// versionName, then the Android release in parentheses.
			String lUserAgent = String.format("%s/%s (%s)", varPackageName, varVersionName, varAndroidRelease);
			HttpFetcherFactory.getInstance().setUserAgent(lUserAgent);
		} catch (PackageManager.NameNotFoundException ex) {
			// When the package info cannot be found, no user agent is set here.
			Log.e(this.getClass().getName(), "cannot compute user agent : " + ex.getLocalizedMessage());
		}
	}

	@Override
	protected String getServerAuthErrorMessage() {
		return this.getString(R.string.server_auth_error);
	}

}
