/*
 * Keeps account names and per-account strings in one private SharedPreferences file. A type's
 * names sit in a string set stored under the type itself, and each user-data value sits under the
 * account's prefix plus its key. getUserData reads a value only while the name is in that set, so
 * setUserData may write before addAccountExplicitly, but the value stays hidden until the account
 * is added.
 */
package com.selvara.authentication.account;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The accounts of the application and their user data, kept in a private SharedPreferences file:
 * the names of the accounts of a type under "type", a value under "type/name/key".
 */
public final class AccountStore{
	private static final String PREFS_NAME = "com.selvara.authentication.account.AccountStore";

	private final SharedPreferences prefs;

	private AccountStore(Context context){
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static AccountStore get(Context context){
		return new AccountStore(context);
	}

	/**
	 * The array follows the set's iteration order, which is not fixed; an unknown type gives an
	 * empty array.
	 */
	public Account[] getAccountsByType(String type){
		Set<String> names = prefs.getStringSet(type, new HashSet<String>());
		Account[] accounts = new Account[names.size()];
		int i = 0;
		for(String name : names){
			accounts[i++] = new Account(name, type);
		}
		return accounts;
	}

	public void addAccountExplicitly(Account account){
		// Copies the set first, because the set that getStringSet returns must not be modified.
		Set<String> names = new HashSet<String>(prefs.getStringSet(account.type, new HashSet<String>()));
		names.add(account.name);
		// commit writes synchronously; adding a name already present leaves the set as it was.
		prefs.edit().putStringSet(account.type, names).commit();
	}

	/**
	 * Removes the account with its user data.
	 */
	public void removeAccount(Account account){
		Set<String> names = new HashSet<String>(prefs.getStringSet(account.type, new HashSet<String>()));
		names.remove(account.name);
		SharedPreferences.Editor editor = prefs.edit().putStringSet(account.type, names);
		for(String key : prefs.getAll().keySet()){
			// Matches every key under "type/name/", including values written before the account
			// was added; the trailing slash keeps account "a" from matching keys of account "ab".
			if(key.startsWith(userDataPrefix(account))){
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/**
	 * The value, or null when the account is not in the store.
	 */
	public String getUserData(Account account, String key){
		// An account missing from its type's set reads as null, even when values under its prefix
		// remain.
		if(!prefs.getStringSet(account.type, new HashSet<String>()).contains(account.name)){
			return null;
		}
		return prefs.getString(userDataPrefix(account) + key, null);
	}

	public void setUserData(Account account, String key, String value){
		prefs.edit().putString(userDataPrefix(account) + key, value).commit();
	}

	/**
	 * E.g. type "t" and name "n" give "t/n/", so key "k" is stored under "t/n/k".
	 */
	private static String userDataPrefix(Account account){
		return account.type + "/" + account.name + "/";
	}
}
