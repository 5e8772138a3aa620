/*
 * Runs on the IntentService worker thread, which handles queued intents one after another.
 * onHandleIntent reads the account and receiver from the intent and loads the stored token from
 * AccountStore. It then either has the subclass request a new token or has it check the stored
 * one. Subclasses supply both network calls and the failure text. configureHttpFetcherFactory is a
 * hook that onCreate runs once, before any intent is handled.
 */
package com.selvara.authentication.account;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selvara.authentication.utils.UDIDGenerator;
import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.logutils.Log;

/**
 * Authenticates the account it is given, one request at a time: a stored token is checked with the
 * server and dropped only when the server refuses it; without a token, one is requested for the
 * device and stored. The result goes to the intent's ResultReceiver.
 */
public abstract class BaseAuthenticationService extends IntentService{
	public static final String EXTRA_ACCOUNT = "BaseAuthenticationService.EXTRA_ACCOUNT";
	public static final String EXTRA_RECEIVER = "BaseAuthenticationService.EXTRA_RECEIVER";
	public static final String RESULT_ERROR = "error";
	public static final int RESULT_SUCCEED = 1;
	public static final int RESULT_FAILED = 0;

	public BaseAuthenticationService(String name){
		super(name);
	}

	/**
	 * True when the server accepts the token, false when it refuses it; throws when it gives no
	 * answer on the token.
	 */
	public abstract boolean checkAccess(String tokenKey, String tokenSecret) throws HttpFetcherException;

	/**
	 * A bundle with "token_key" and "token_secret", or null.
	 */
	public abstract Bundle requestAccessToken(String udid) throws HttpFetcherException;

	/**
	 * The text placed under RESULT_ERROR for every failure, whatever its cause.
	 */
	protected abstract String getServerAuthErrorMessage();

	protected void configureHttpFetcherFactory(){
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Runs before the first onHandleIntent, so a subclass can set up shared HTTP settings once
		// per service instance.
		configureHttpFetcherFactory();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
		AccountStore accountStore = AccountStore.get(this);
		String tokenKey = accountStore.getUserData(account, OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);
		String tokenSecret = accountStore.getUserData(account, OauthUserAccount.ACCOUNT_USER_DATA_TOKEN_SECRET);
		Bundle result = null;
		try{
			// A missing half of the token counts as no token. An account not yet in the store also
			// lands here, because getUserData returns null for it.
			if(tokenKey == null || tokenSecret == null){
				result = requestAccessToken(UDIDGenerator.getUdid(this));
				if(result != null){
					accountStore.setUserData(account, OauthUserAccount.ACCOUNT_USER_DATA_TOKEN, result.getString("token_key"));
					accountStore.setUserData(account, OauthUserAccount.ACCOUNT_USER_DATA_TOKEN_SECRET, result.getString("token_secret"));
					// The values are written first; adding the name afterwards makes them
					// readable, and adding a name already present changes nothing.
					accountStore.addAccountExplicitly(account);
				}
			}else if(checkAccess(tokenKey, tokenSecret)){
				result = new Bundle(2);
				result.putString("token_key", tokenKey);
				result.putString("token_secret", tokenSecret);
			}else{
				Log.i(getClass().getName(), "the server refused the token of " + account);
				// Removing the account deletes its token as well, so the next run requests a fresh
				// one.
				accountStore.removeAccount(account);
			}
		}catch(HttpFetcherException e){
			// A fetch failure keeps any stored token, and result stays null, so the receiver gets
			// RESULT_FAILED.
			Log.e(getClass().getName(), "cannot authenticate " + account + ": " + e.getLocalizedMessage());
		}
		// Null here covers a refused token, an unreadable token reply and a thrown fetch error
		// alike; all report the same message.
		if(result == null){
			result = new Bundle(1);
			result.putString(RESULT_ERROR, getServerAuthErrorMessage());
			receiver.send(RESULT_FAILED, result);
		}else{
			receiver.send(RESULT_SUCCEED, result);
		}
	}
}
