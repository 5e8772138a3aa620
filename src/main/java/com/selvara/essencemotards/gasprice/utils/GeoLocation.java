/*
 * Holds latitude and longitude in radians and converts from and to degrees only at its edges, so
 * the trigonometry in boundingCoordinates works on radians directly.
 */
package com.selvara.essencemotards.gasprice.utils;

import android.location.Location;

/**
 * A point on a sphere, and the box of coordinates holding every point within a distance of it.
 */
public class GeoLocation {
	private final double latitude;
	private final double longitude;

	private GeoLocation(double latitudeInRadians, double longitudeInRadians) {
		this.latitude = latitudeInRadians;
		this.longitude = longitudeInRadians;
	}

	public static GeoLocation fromLocation(Location location) {
		return new GeoLocation(Math.toRadians(location.getLatitude()), Math.toRadians(location.getLongitude()));
	}

	public double getLatitudeInDegrees() {
		return Math.toDegrees(latitude);
	}

	public double getLongitudeInDegrees() {
		return Math.toDegrees(longitude);
	}

	/**
	 * The lower [0] and upper [1] corners of the box holding every point within distance of this one,
	 * on a sphere of that radius (both in the same unit).
	 */
	public GeoLocation[] boundingCoordinates(double distance, double radius) {
		// The angle at the sphere's centre: 10 km on a 6371 km radius gives about 0.00157 rad.
		final double angle = distance / radius;
		// The same distance spans more longitude away from the equator: at 60° latitude cos is
		// 0.5, so the delta is asin(2·sin(angle)), about twice the angle.
		final double deltaLongitude = Math.asin(Math.sin(angle) / Math.cos(latitude));
		// Latitude widens by the angle itself, longitude by the wider delta.
		return new GeoLocation[] { new GeoLocation(latitude - angle, longitude - deltaLongitude), new GeoLocation(latitude + angle, longitude + deltaLongitude) };
	}
}
