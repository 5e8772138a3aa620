/*
 * Fixes the account type under which this app's account is found in AccountStore, and picks the
 * account that login uses.
 */
package com.selvara.essencemotards.account.model;

import android.accounts.Account;
import android.content.Context;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;

/**
 * The device's account on the app's server (em.hostname).
 */
public class EssenceMotardsAccount extends OauthUserAccount {
	public static final String ACCOUNT_TYPE = "EssenceMotardsAccount.ACCOUNT_TYPE";

	public EssenceMotardsAccount(Context context) {
		super(context);
	}

	public EssenceMotardsAccount(Account account) {
		super(account);
	}

	@Override
	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	/**
	 * The first registered account of ACCOUNT_TYPE, or a new unregistered one.
	 */
	public static EssenceMotardsAccount getOauthUserAccount(Context context) {
		Account[] accounts = AccountStore.get(context).getAccountsByType(ACCOUNT_TYPE);
		// With no stored name, a new account named by UDIDGenerator.getUdid is returned; it enters
		// the store only once a token has been obtained for it.
		return accounts.length > 0 ? new EssenceMotardsAccount(accounts[0]) : new EssenceMotardsAccount(context);
	}
}
