/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a marker added to the map, known by
 * its identity; the map keeps what it shows.
 */
package com.google.android.gms.maps.model;

/**
 * No methods here, unlike the Maps Marker.
 */
public final class Marker {
}
