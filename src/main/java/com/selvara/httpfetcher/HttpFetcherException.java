/*
 * Carries a failed request: either the server's non-2xx response or the I/O exception that stopped
 * it.
 */
package com.selvara.httpfetcher;

import org.apache.http.HttpResponse;

/**
 * A request that failed: a non-2xx answer (its response is kept, buffered) or an I/O failure.
 */
public class HttpFetcherException extends Exception{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because HttpResponse is not serializable; after deserialization this field is
	 * null.
	 */
	private final transient HttpResponse response;

	public HttpFetcherException(String message, HttpResponse response){
		super(message);
		this.response = response;
	}

	public HttpFetcherException(String message, Throwable cause){
		super(message, cause);
		// A null response is how callers recognise a failure where no answer arrived at all.
		this.response = null;
	}

	public HttpResponse getResponse(){
		return response;
	}
}
