/*
 * setAdSize drops its size, which the SDK's view keeps and loads for.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the AdMob SDK, an ad service that cannot be had here: a banner view that loads no
 * ad and tells its listener so (no fill), logging it under the tag Ads.
 */
public class AdView extends View {
	private AdListener adListener = null;
	private String adUnitId = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.noFill(adUnitId, () -> adListener);
	}
}
