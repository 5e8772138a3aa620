/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: the map's projection, as a
 * snapshot of its visible region.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Points cannot be turned into screen pixels or back here, as the SDK's projection allows.
 */
public final class Projection {
	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
