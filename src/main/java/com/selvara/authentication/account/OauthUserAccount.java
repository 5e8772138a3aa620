/*
 * Wraps one Account and links it to the token held in AccountStore. isAuthenticated reads that
 * token locally. authenticate starts a BaseAuthenticationService subclass with the account and a
 * ResultReceiver; the service writes or removes the token, and the receiver posts its result to
 * the main looper, where the AccountStoreCallback runs.
 */
package com.selvara.authentication.account;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.selvara.authentication.utils.UDIDGenerator;

/**
 * An account of the device, authenticated by an OAuth 1.0a token that its authentication service
 * keeps in the AccountStore.
 */
public abstract class OauthUserAccount{
	/**
	 * Keys of the token's two halves in the account's user data; BaseAuthenticationService reads
	 * and writes the same keys.
	 */
	public static final String ACCOUNT_USER_DATA_TOKEN = "OauthUserAccount.ACCOUNT_USER_DATA_TOKEN";
	public static final String ACCOUNT_USER_DATA_TOKEN_SECRET = "OauthUserAccount.ACCOUNT_USER_DATA_TOKEN_SECRET";

	private final Account account;

	/**
	 * A new account, not yet in the store, named after the device id.
	 */
	public OauthUserAccount(Context context){
		// getAccountType is called from the constructor, so a subclass's implementation runs
		// before that subclass's own fields are set.
		account = new Account(UDIDGenerator.getUdid(context), getAccountType());
	}

	public OauthUserAccount(Account account){
		this.account = account;
	}

	public abstract String getAccountType();

	public Account getAccount(){
		return account;
	}

	/**
	 * True when the store holds the account with its token and token secret.
	 */
	public boolean isAuthenticated(Context context){
		// No network call is made; an account missing from the store reads as unauthenticated
		// because getUserData returns null for it.
		AccountStore accountStore = AccountStore.get(context);
		return accountStore.getUserData(account, ACCOUNT_USER_DATA_TOKEN) != null
				&& accountStore.getUserData(account, ACCOUNT_USER_DATA_TOKEN_SECRET) != null;
	}

	/**
	 * Starts the authentication service for this account; the callback gets its result on the main
	 * thread.
	 */
	public void authenticate(Context context, Class<? extends BaseAuthenticationService> service, final AccountStoreCallback callback){
		Intent intent = new Intent(context, service);
		intent.putExtra(BaseAuthenticationService.EXTRA_ACCOUNT, account);
		// the receiver runs on the service's thread and hands the result on to the main thread
		intent.putExtra(BaseAuthenticationService.EXTRA_RECEIVER, new ResultReceiver(null){
			@Override
			protected void onReceiveResult(final int resultCode, final Bundle resultData){
				// The Handler is built on the main looper, so the callback runs there whatever
				// thread delivered the result.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run(){
						// Only RESULT_SUCCEED counts as success; a success bundle has no
						// RESULT_ERROR entry, so errorMessage is null then.
						callback.onReceiveResult(resultCode == BaseAuthenticationService.RESULT_SUCCEED, resultData,
								resultData.getString(BaseAuthenticationService.RESULT_ERROR));
					}
				});
			}
		});
		// Returns at once; the request is queued behind any the service is already handling.
		context.startService(intent);
	}
}
