/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: where the camera looks: the point at
 * the centre of the map and the zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		// A null target is kept here; the Maps API throws.
		this.target = target;
		this.zoom = zoom;
	}
}
