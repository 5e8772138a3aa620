/*
 * The builder drops network extras and test devices, which the SDK's builder adds to the request.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Supplier;

/**
 * Stand-in for the AdMob SDK, an ad service that cannot be had here: an ad request, which never
 * gets an ad (ERROR_NO_FILL).
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";
	static final int ERROR_NO_FILL = 3;

	private AdRequest() {
	}

	/**
	 * Tells later, on the main thread, the listener set by then that no ad came, logging it under
	 * the tag Ads.
	 */
	static void noFill(String adUnitId, Supplier<AdListener> listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			Log.i("Ads", "no ad for " + adUnitId + ": no fill");
			if (listener.get() != null) {
				listener.get().onAdFailedToLoad(ERROR_NO_FILL);
			}
		});
	}

	public static class Builder {
		public Builder addNetworkExtras(Object extras) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
