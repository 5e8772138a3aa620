/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: builds marker images.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	/**
	 * Keeps a copy: the caller may recycle its bitmap at once.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		// Needs no Maps initialization here; the real factory throws without it.
		return new BitmapDescriptor(bitmap.copy(Bitmap.Config.ARGB_8888, false));
	}
}
