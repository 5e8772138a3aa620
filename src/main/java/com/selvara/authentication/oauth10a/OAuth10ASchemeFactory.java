package com.selvara.authentication.oauth10a;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * An instance of this class represent a factory to build an authentication scheme by OAuth10A
 */
public final class OAuth10ASchemeFactory implements AuthSchemeFactory{

	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthSchemeFactory#newInstance(org.apache.http.params.HttpParams)
	 */
	public final AuthScheme newInstance(HttpParams params){
		// HttpParams is ignored. Every call returns a fresh scheme, which holds no state of its
		// own.
		return new OAuth10AScheme();
	}
}
