/*
 * Only two callbacks here, while the SDK's listener has more, such as onAdOpened and onAdClosed.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK, an ad service that cannot be had here: what an ad tells its listener.
 */
public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
