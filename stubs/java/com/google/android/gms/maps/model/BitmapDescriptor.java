/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a marker's image.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The stand-in map draws this bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
