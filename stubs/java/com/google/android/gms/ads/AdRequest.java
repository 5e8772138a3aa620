package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK, an ad service that cannot be had here: an ad request, which never
 * gets an ad (ERROR_NO_FILL).
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";
	static final int ERROR_NO_FILL = 3;

	private AdRequest() {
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
