/*
 * Signs outgoing HttpClient requests with OAuth 1.0a. authenticate takes OAuth10ACredentials,
 * builds a signpost consumer with HMAC-SHA1 and the stored token, signs the caller's request and
 * returns that request's Authorization header. The scheme keeps no state and ignores server
 * challenges, so each call is independent and the scheme reports itself complete and not bound to
 * a connection.
 */
package com.selvara.authentication.oauth10a;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.AuthSchemeBase;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.CharArrayBuffer;

/**
 * An instance of this class represent an authentication scheme by OAuth10A
 */
public final class OAuth10AScheme extends AuthSchemeBase{

	/** Defines the name of OAUth scheme */
	public static final String SCHEME_NAME = "oauth";

	/* (non-Javadoc)
	 * @see org.apache.http.impl.auth.AuthSchemeBase#parseChallenge(org.apache.http.util.CharArrayBuffer, int, int)
	 */
	@Override
	protected final void parseChallenge(CharArrayBuffer buffer, int beginIndex, int endIndex) throws MalformedChallengeException{}

	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthScheme#authenticate(org.apache.http.auth.Credentials, org.apache.http.HttpRequest)
	 */
	public final Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException{		
		// Any other Credentials type, including null, is rejected before a consumer is built.
		if((credentials instanceof OAuth10ACredentials) == false){
			throw new AuthenticationException("no valid credentials");
		}
		
		OAuth10ACredentials oauthCredentials = (OAuth10ACredentials)credentials;

		// Build a consumer using the OAuth10A consumer information
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(oauthCredentials.getConsumerKey(), oauthCredentials.getConsumerSecret());
		// The signature method is fixed to HMAC-SHA1 whatever the server advertises, since the
		// challenge is never parsed.
		consumer.setMessageSigner(new HmacSha1MessageSigner());
		consumer.setTokenWithSecret(oauthCredentials.getTokenKey(), oauthCredentials.getTokenSecret());
		
		// Sign the request
		HttpRequest message = request;
		// A RequestWrapper is unwrapped so the signature is computed over, and written onto, the
		// request the caller built rather than its wrapper.
		if(message instanceof RequestWrapper){
			RequestWrapper wrappedMessage = (RequestWrapper) request;
			message = wrappedMessage.getOriginal();
		}
		oauth.signpost.http.HttpRequest signedRequest;
		try{
			signedRequest = consumer.sign(message);
		}catch(OAuthMessageSignerException e){
			throw new AuthenticationException("cannot authenticate", e);
		} catch(OAuthExpectationFailedException e){
			throw new AuthenticationException("cannot authenticate", e);
		} catch(OAuthCommunicationException e){
			throw new AuthenticationException("cannot authenticate", e);
		}

		// Create an Header element for the Authorization header
		Header header = null;
		String authorizationValue = signedRequest.getHeader("Authorization");
		// A missing or empty header value makes the method return null rather than an empty
		// Authorization header.
		if(authorizationValue != null && authorizationValue.length() > 0){
			header = new BasicHeader("Authorization", authorizationValue);				
		}
		return header;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthScheme#getParameter(java.lang.String)
	 */
	public final String getParameter(String attName){
		// No challenge parameters are ever parsed, so every lookup returns null.
		return null;
	}


	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthScheme#getRealm()
	 */
	public final String getRealm(){
		return null;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthScheme#getSchemeName()
	 */
	public final String getSchemeName(){
		return SCHEME_NAME;
	}


	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthScheme#isComplete()
	 */
	public final boolean isComplete(){
		// Always complete, because one signed header is all the scheme produces.
		return true;
	}


	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthScheme#isConnectionBased()
	 */
	public final boolean isConnectionBased() {
		// Signing is done per request, so no connection state is tied to this scheme.
		return false;
	}
}
