/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: the map's controls; the stand-in
 * draws none.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	/**
	 * Ignores the flag, unlike Maps, which shows or hides the button.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
