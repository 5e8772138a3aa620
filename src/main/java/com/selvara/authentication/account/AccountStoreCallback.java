/*
 * One method takes both outcomes; on success errorMessage is null and result holds the token.
 */
package com.selvara.authentication.account;

import android.os.Bundle;

/**
 * Receives, on the main thread, the result of an account's authentication.
 */
public interface AccountStoreCallback{
	void onReceiveResult(boolean succeed, Bundle result, String errorMessage);
}
