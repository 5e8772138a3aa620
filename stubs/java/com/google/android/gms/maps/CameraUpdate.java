/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a move of the camera, here to a
 * given position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
