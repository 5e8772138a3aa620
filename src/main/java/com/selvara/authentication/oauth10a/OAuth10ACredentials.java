package com.selvara.authentication.oauth10a;

import java.security.Principal;

import org.apache.http.auth.Credentials;

/**
 * An instance of this class represent credentials of the an authentication made by OAuth10A
 */
public final class OAuth10ACredentials implements Credentials{
	
	/** Consumer Key given to the application by the service provider */
	private String consumerKey = null;
	
	/** Consumer Key secret given to the application by the service provider */
	private String consumerSecret = null;

	/** Token Key associated to the user */
	private String tokenKey = null;
	
	/** Token Key secret associated to the user */
	private String tokenSecret = null;
	
	/**
	 * Creates an instance of OAuth10ACredentials with consumer and token informations
	 * @param consumerKey new consumer key
	 * @param consumerSecret new consumer token secret
	 * @param tokenKey new token key
	 * @param tokenSecret new token key secret
	 */
	public OAuth10ACredentials(String consumerKey, String consumerSecret, String tokenKey, String tokenSecret){
		// Values are stored as given, with no null or empty check; problems only show when a
		// request is signed.
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.tokenKey = tokenKey;
		this.tokenSecret = tokenSecret;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.http.auth.Credentials#getPassword()
	 */
	public final String getPassword(){
		// Always null: the secrets are reachable only through the typed getters, so code that only
		// knows the generic Credentials interface cannot use them.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.auth.Credentials#getUserPrincipal()
	 */
	public final Principal getUserPrincipal(){
		// Always null; these credentials carry no user principal.
		return null;
	}	
	
	/**
	 * Getter for property consumerKey.
	 * @return Value of property consumerKey.
	 */
	public final String getConsumerKey(){
		return consumerKey;
	}

	/**
	 * Setter for property consumerKey.
	 * @param consumerKey New value of property consumerKey.
	 */
	public final void setConsumerKey(String consumerKey){
		// Setters mutate in place. The scheme reads all four values on every authenticate call, so
		// a change affects the next signed request.
		this.consumerKey = consumerKey;
	}

	/**
	 * Getter for property consumerSecret.
	 * @return Value of property consumerSecret.
	 */
	public final String getConsumerSecret(){
		return consumerSecret;
	}

	/**
	 * Setter for property consumerSecret.
	 * @param consumerSecret New value of property consumerSecret.
	 */
	public final void setConsumerSecret(String consumerSecret){
		this.consumerSecret = consumerSecret;
	}

	/**
	 * Getter for property tokenKey.
	 * @return Value of property tokenKey.
	 */
	public final String getTokenKey(){
		return tokenKey;
	}

	/**
	 * Setter for property tokenKey.
	 * @param tokenKey New value of property tokenKey.
	 */
	public final void setTokenKey(String tokenKey){
		this.tokenKey = tokenKey;
	}

	/**
	 * Getter for property tokenSecret.
	 * @return Value of property tokenSecret.
	 */
	public final String getTokenSecret(){
		return tokenSecret;
	}

	/**
	 * Setter for property tokenSecret.
	 * @param tokenSecret New value of property tokenSecret.
	 */
	public final void setTokenSecret(String tokenSecret){
		this.tokenSecret = tokenSecret;
	}
}
