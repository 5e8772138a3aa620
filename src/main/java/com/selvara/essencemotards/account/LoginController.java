/*
 * Puts EssenceMotardsAccount and its authentication service behind a listener that an activity
 * sets. Both isLoggedIn and login look the account up again in AccountStore on every call, so each
 * sees a token written or removed in between.
 */
package com.selvara.essencemotards.account;

import android.content.Context;
import android.os.Bundle;

import com.selvara.authentication.account.AccountStoreCallback;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;
import com.selvara.essencemotards.account.service.EssenceMotardsAuthenticationService;

/**
 * Logs the device in on the app's server: login() gets a token, or checks the stored one, in the
 * background and tells the listener on the main thread. The token is dropped only when the server
 * refuses it.
 */
public class LoginController {

	public interface LoginControllerListener {
		void didLogin();

		void didFailToLogin(String error);
	}

	private final Context context;
	private LoginControllerListener listener = null;

	public LoginController(Context context) {
		// The application context is kept, so the controller holds no activity that may be
		// destroyed while a request runs.
		this.context = context.getApplicationContext();
	}

	public void setListener(LoginControllerListener listener) {
		this.listener = listener;
	}

	/**
	 * True when the device holds a token, whether or not the server still accepts it.
	 */
	public boolean isLoggedIn() {
		return EssenceMotardsAccount.getOauthUserAccount(context).isAuthenticated(context);
	}

	public void login() {
		// Each call starts a new request; calls in quick succession each deliver their own result.
		EssenceMotardsAccount.getOauthUserAccount(context).authenticate(context, EssenceMotardsAuthenticationService.class,
				new AccountStoreCallback() {
					@Override
					public void onReceiveResult(boolean succeed, Bundle result, String errorMessage) {
						// The listener is read when the result arrives, not when login started, so
						// clearing it in the meantime drops the result.
						if (listener == null) {
							return;
						}
						if (succeed) {
							listener.didLogin();
						} else {
							listener.didFailToLogin(errorMessage);
						}
					}
				});
	}
}
