/*
 * Wraps one Apache HttpClient per instance to send a single request. The constructor installs a
 * request interceptor that adds default headers and, when credentials match the target host,
 * preselects an auth scheme so the first request carries authorization. sendRequest buffers the
 * body, shuts the client down and turns any non-2xx status into HttpFetcherException. Instances
 * come configured from HttpFetcherFactory, which registers credentials, schemes and their order
 * after construction; the interceptor reads them only when a request runs.
 */
package com.selvara.httpfetcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.params.AuthPNames;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.selvara.logutils.Log;

/**
 * Sends one HTTP request on its own client, shut down after it. Credentials registered for a host
 * are sent at once with the first scheme of the registered order, so that a request is signed
 * without waiting for a challenge.
 */
public class HttpFetcher{
	/**
	 * The client is shut down inside sendRequest, so callers such as NewsClient get a fresh
	 * fetcher for every request.
	 */
	private final DefaultHttpClient client = new DefaultHttpClient();
	private final boolean enableLogger;
	/**
	 * Null until registerAuthSchemesOrder runs; while null the interceptor never preselects a
	 * scheme.
	 */
	private String[] authSchemesOrder = null;

	HttpFetcher(String userAgent, final Map<String, String> headers, boolean enableLogger){
		this.enableLogger = enableLogger;
		if(userAgent != null){
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		}
		// A copy, so later registerHeader calls on the factory do not reach this fetcher's
		// interceptor.
		final Map<String, String> defaultHeaders = new LinkedHashMap<String, String>(headers);
		// Inserted at position 0 so it runs before the client's own interceptors, which read the
		// auth state it fills to write the Authorization header.
		client.addRequestInterceptor(new HttpRequestInterceptor(){
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException{
				for(Map.Entry<String, String> header : defaultHeaders.entrySet()){
					// setHeader replaces a header of the same name, so a default header overrides
					// one the caller set on the request.
					request.setHeader(header.getKey(), header.getValue());
				}
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// Nothing to do when a scheme is already chosen, for example after a challenge, or
				// when no host, auth state or scheme order is known.
				if(authState == null || authState.getAuthScheme() != null || host == null || authSchemesOrder == null){
					return;
				}
				// Fills in the default port so the scope matches a registration made with an
				// explicit port: an https URI without a port gives 443, an explicit 8080 stays
				// 8080.
				int port = host.getPort() != -1 ? host.getPort() : ("https".equals(host.getSchemeName()) ? 443 : 80);
				Credentials credentials = client.getCredentialsProvider().getCredentials(new AuthScope(host.getHostName(), port));
				if(credentials != null){
					// Always the first name in the registered order; the later names only guide
					// the client when it answers a challenge.
					AuthScheme scheme = client.getAuthSchemes().getAuthScheme(authSchemesOrder[0], client.getParams());
					authState.update(scheme, credentials);
				}
			}
		}, 0);
	}

	/**
	 * "package/versionName (Android release)".
	 */
	public static String buildUserAgent(Context context){
		// Kept when the package lookup fails, so the agent string is still built.
		String version = "unknown";
		try{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch(NameNotFoundException e){
			Log.w(HttpFetcher.class.getName(), "cannot read version name: " + e.getLocalizedMessage());
		}
		// A package "org.sample.app" with versionName "2.1" on release "4.4" gives
		// "org.sample.app/2.1 (4.4)".
		return String.format("%s/%s (%s)", context.getPackageName(), version, Build.VERSION.RELEASE);
	}

	public void registerCredentials(AuthScope scope, Credentials credentials){
		client.getCredentialsProvider().setCredentials(scope, credentials);
	}

	public void registerAuthScheme(String name, AuthSchemeFactory factory){
		client.getAuthSchemes().register(name, factory);
	}

	public void registerAuthSchemesOrder(String[] names){
		// The field drives the preselection above; the client parameter sets which scheme the
		// client prefers when a server challenges.
		authSchemesOrder = names;
		client.getParams().setParameter(AuthPNames.TARGET_AUTH_PREF, Arrays.asList(names));
	}

	/**
	 * Sends the request and returns its buffered response when the status is 2xx; any other status
	 * or an I/O failure throws.
	 */
	public HttpResponse sendRequest(HttpUriRequest request) throws HttpFetcherException{
		if(enableLogger){
			Log.d(getClass().getName(), ">>> " + request.getRequestLine());
		}
		HttpResponse response;
		try{
			response = client.execute(request);
			if(response.getEntity() != null){
				// The body is read into memory here because the shutdown below releases the
				// connection and any unread stream with it.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		}catch(IOException e){
			throw new HttpFetcherException("cannot send request " + request.getURI(), e);
		}finally{
			// Runs on success and on failure, so the client never outlives this call.
			client.getConnectionManager().shutdown();
		}
		int status = response.getStatusLine().getStatusCode();
		if(enableLogger){
			Log.d(getClass().getName(), "<<< " + status + " " + request.getURI());
		}
		// Integer division keeps only the hundreds digit: 204 gives 2 and passes, 304 gives 3 and
		// 199 gives 1, and both throw.
		if(status / 100 != 2){
			// Passing the response marks this as a server answer; an I/O failure throws with no
			// response, and callers test getResponse() to tell the two apart.
			throw new HttpFetcherException("request " + request.getURI() + " failed: " + response.getStatusLine(), response);
		}
		return response;
	}
}
