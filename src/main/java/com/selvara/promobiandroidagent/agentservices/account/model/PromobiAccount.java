/*
 * Wraps the OAuth user account that is stored under a fixed account type. It also provides a
 * lookup that reuses the first stored account of that type, or else builds a fresh one from the
 * context.
 */
package com.selvara.promobiandroidagent.agentservices.account.model;

import android.accounts.Account;
import android.content.Context;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;

public class PromobiAccount extends OauthUserAccount {
	public static final String ACCOUNT_TYPE = "PromobiAccount.ACCOUNT_TYPE";

	public PromobiAccount(Context context) {
		super(context);
	}

	public PromobiAccount(Account account) {
		super(account);
	}

	@Override
	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	/**
	 * Only the first registered account is used when several exist; an empty result array yields a
	 * new context-based account rather than null.
	 */
	public static PromobiAccount getOauthUserAccount(Context context) {
		Account varAccount = null;
		Account[] varRegisteredAccounts = null;
		PromobiAccount varPromobiAccount;

		// get already registered accounts
		varRegisteredAccounts = AccountStore.get(context).getAccountsByType(ACCOUNT_TYPE);
		if (varRegisteredAccounts.length > 0) {
			varAccount = varRegisteredAccounts[0];
		}

		if (varAccount == null) {
			varPromobiAccount = new PromobiAccount(context);
		} else {
			varPromobiAccount = new PromobiAccount(varAccount);
		}
		return varPromobiAccount;
	}
}
