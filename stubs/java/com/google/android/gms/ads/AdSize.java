/*
 * SMART_BANNER has no width or height here, unlike the SDK's.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK, an ad service that cannot be had here: a banner size.
 */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
