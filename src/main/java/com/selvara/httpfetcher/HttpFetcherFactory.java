/*
 * Holds the process-wide HTTP settings behind synchronized setters and replays them into a new
 * HttpFetcher on each getHttpFetcher call. Header, credential and scheme maps keep insertion
 * order; registering the same key again replaces the earlier value. The holder class creates the
 * single instance lazily, on the first getInstance call.
 */
package com.selvara.httpfetcher;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

/**
 * Process-wide settings of the HTTP fetchers; each fetcher it makes copies the settings of the moment.
 */
public final class HttpFetcherFactory{
	private String userAgent = null;
	private boolean enableLogger = false;
	private String[] authSchemesOrder = null;
	/**
	 * Handed to every new HttpFetcher, whose constructor copies it.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Keyed by AuthScope, so registering an equal scope again replaces its credentials.
	 */
	private final Map<AuthScope, Credentials> credentials = new LinkedHashMap<AuthScope, Credentials>();
	private final Map<String, AuthSchemeFactory> authSchemes = new LinkedHashMap<String, AuthSchemeFactory>();

	private HttpFetcherFactory(){
	}

	public static HttpFetcherFactory getInstance(){
		return SingletonHolder.instance;
	}

	public synchronized void setUserAgent(String userAgent){
		this.userAgent = userAgent;
	}

	public synchronized void setEnableLogger(boolean enableLogger){
		this.enableLogger = enableLogger;
	}

	public synchronized void registerHeader(String name, String value){
		headers.put(name, value);
	}

	public synchronized void registerCredentials(AuthScope scope, Credentials credentials){
		this.credentials.put(scope, credentials);
	}

	public synchronized void registerAuthScheme(String name, AuthSchemeFactory factory){
		authSchemes.put(name, factory);
	}

	public synchronized void registerAuthSchemesOrder(String[] names){
		authSchemesOrder = names;
	}

	/**
	 * Synchronized with the setters, so a fetcher never sees a half-applied change; settings set
	 * later only reach fetchers made afterwards.
	 */
	public synchronized HttpFetcher getHttpFetcher(){
		HttpFetcher fetcher = new HttpFetcher(userAgent, headers, enableLogger);
		for(Map.Entry<AuthScope, Credentials> entry : credentials.entrySet()){
			fetcher.registerCredentials(entry.getKey(), entry.getValue());
		}
		for(Map.Entry<String, AuthSchemeFactory> entry : authSchemes.entrySet()){
			fetcher.registerAuthScheme(entry.getKey(), entry.getValue());
		}
		// Skipped while no order is set, which leaves the fetcher's own order null so it never
		// preselects a scheme.
		if(authSchemesOrder != null){
			fetcher.registerAuthSchemesOrder(authSchemesOrder);
		}
		return fetcher;
	}

	private static class SingletonHolder{
		private final static HttpFetcherFactory instance = new HttpFetcherFactory();
	}
}
