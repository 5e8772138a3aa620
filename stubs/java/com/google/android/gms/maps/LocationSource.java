/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a source of the device's position
 * for the map's my-location layer.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
