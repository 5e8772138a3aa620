/*
 * The context is dropped, while the SDK's interstitial uses it to load and show the ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK, an ad service that cannot be had here: a full-screen ad that loads
 * no ad and tells its listener so (no fill), logging it under the tag Ads; with nothing loaded,
 * show() shows nothing.
 */
public class InterstitialAd {
	private AdListener adListener = null;
	private String adUnitId = null;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.noFill(adUnitId, () -> adListener);
	}

	public void show() {
	}
}
