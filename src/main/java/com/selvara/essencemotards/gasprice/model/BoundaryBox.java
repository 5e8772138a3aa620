/*
 * An immutable, serializable box of four coordinates, usable as a map or set key. Equality and
 * hashing both go through toString.
 */
package com.selvara.essencemotards.gasprice.model;

import java.io.Serializable;

/**
 * A map area, in degrees. Equal boxes make equal requests.
 */
public class BoundaryBox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double minLatitude;
	private final double maxLatitude;
	private final double minLongitude;
	private final double maxLongitude;

	public BoundaryBox(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	@Override
	public boolean equals(Object other) {
		// Two boxes are equal when their four coordinates print the same text, e.g.
		// "1.0,2.0,3.0,4.0".
		return other instanceof BoundaryBox && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		// Hashing the same text keeps hashCode consistent with equals, as HashMap keys need.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// The order is min then max latitude, then min then max longitude, as in the constructor.
		return minLatitude + "," + maxLatitude + "," + minLongitude + "," + maxLongitude;
	}
}
