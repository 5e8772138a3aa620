package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
		// the answer comes later, on the main thread, to the listener set by then
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i("Ads", "no ad for " + adUnitId + ": no fill");
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_NO_FILL);
				}
			}
		});
	}
}
