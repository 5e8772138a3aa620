package com.selvara.essencemotards.gasprice.utils;

import android.location.Location;

/**
 * A point on a sphere, and the box of coordinates holding every point within a distance of it.
 */
public class GeoLocation {
	private static final double MIN_LATITUDE = Math.toRadians(-90);
	private static final double MAX_LATITUDE = Math.toRadians(90);
	private static final double MIN_LONGITUDE = Math.toRadians(-180);
	private static final double MAX_LONGITUDE = Math.toRadians(180);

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
	 * on a sphere of that radius (both in the same unit). Near a pole the box spans all longitudes;
	 * across the 180th meridian its lower longitude is the greater.
	 */
	public GeoLocation[] boundingCoordinates(double distance, double radius) {
		final double angle = distance / radius;
		double minLatitude = latitude - angle;
		double maxLatitude = latitude + angle;
		double minLongitude;
		double maxLongitude;
		if (minLatitude > MIN_LATITUDE && maxLatitude < MAX_LATITUDE) {
			final double deltaLongitude = Math.asin(Math.sin(angle) / Math.cos(latitude));
			minLongitude = longitude - deltaLongitude;
			if (minLongitude < MIN_LONGITUDE) {
				minLongitude += 2 * Math.PI;
			}
			maxLongitude = longitude + deltaLongitude;
			if (maxLongitude > MAX_LONGITUDE) {
				maxLongitude -= 2 * Math.PI;
			}
		} else {
			minLatitude = Math.max(minLatitude, MIN_LATITUDE);
			maxLatitude = Math.min(maxLatitude, MAX_LATITUDE);
			minLongitude = MIN_LONGITUDE;
			maxLongitude = MAX_LONGITUDE;
		}
		return new GeoLocation[] { new GeoLocation(minLatitude, minLongitude), new GeoLocation(maxLatitude, maxLongitude) };
	}
}
