/*
 * Collects form fields and builds a UTF-8 url-encoded request body from them, as NewsClient does
 * for device registration.
 */
package com.selvara.httpfetcher;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form parameters of a request body, kept in insertion order; a null value is left out.
 */
public class RequestParams{
	private final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

	/**
	 * A repeated key is kept twice, not replaced; a null value adds nothing.
	 */
	public void put(String key, String value){
		if(value != null){
			pairs.add(new BasicNameValuePair(key, value));
		}
	}

	public HttpEntity getEntity(){
		try{
			// Pairs are joined in the order added, with each name and value escaped: put("a", "x
			// y") gives the body "a=x+y". An empty list gives an empty body.
			return new UrlEncodedFormEntity(pairs, "UTF-8");
		}catch(UnsupportedEncodingException e){
			// Every Java platform supports UTF-8, so this is never reached in practice.
			throw new IllegalStateException(e);
		}
	}
}
