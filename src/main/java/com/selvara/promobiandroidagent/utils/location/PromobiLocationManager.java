package com.selvara.promobiandroidagent.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.selvara.logutils.Log;

public class PromobiLocationManager {

    private LocationManager locationManager = null;
    private boolean started = false;

    /**
     * Times are in milliseconds (120000 here, 300000 below), and MIN_DISTANCE_CHANGE is in metres.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final int MIN_TIME_BETWEEN_2_GPS_POSITIONS = 1000 * 60 * 5;
    private static final int MIN_DISTANCE_CHANGE = 500;

	private Location deviceLocation = null;

    public PromobiLocationManager(final Context context) {

        super();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public final boolean isGPSAvailable() {

        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager
                .isProviderEnabled(LocationManager.PASSIVE_PROVIDER));

    }

    private LocationListener locationListener = null;

    public interface PromobiLocationManagerListener {
        public void deviceDidUpdateLocation(final Location location);
    }

    public static class NoGpsAvailableException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Repeated calls do nothing until stop(). With no provider enabled nothing is registered and
     * started stays false, so a later start() tries again.
     */
    public final void start() {
        if (!started) {

            Log.i(getClass().getName(), "starting location updates");

            if (isGPSAvailable()) {
                started = true;

                // One listener serves every enabled provider, so a single removeUpdates in stop()
                // unregisters all of them.
                locationListener = new LocationListener() {
                    // Called back when location changes
                    @Override
                    public void onLocationChanged(final Location location) {
                        if (started == false) {
                            Log.e(getClass().getName(), "onLocationChanged: GPS not started !!!");

                        }
                        setDeviceLocation(location);

                    }

                    // Called back when user changes the
                    // provider status
                    @Override
                    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                        if (started == false) {
                            Log.e(getClass().getName(), "onStatusChanged: GPS not started !!!");
                        }

                    }

                    @Override
                    public void onProviderEnabled(final String provider) {
                    }

                    @Override
                    public void onProviderDisabled(final String provider) {
                    }

                };

                // Register the listener with Location Manager to receive
                // location updates

                if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    // Each provider delivers updates at most every 5 minutes, and only after 500 m
                    // of movement.
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BETWEEN_2_GPS_POSITIONS,
                            MIN_DISTANCE_CHANGE, locationListener);

                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BETWEEN_2_GPS_POSITIONS,
                            MIN_DISTANCE_CHANGE, locationListener);
                }
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_2_GPS_POSITIONS,
                            MIN_DISTANCE_CHANGE, locationListener);
                }

            }
        }
    }

    public final void stop() {
        if (started) {

            Log.i(getClass().getName(), "stopping location updates");
            started = false;

            // Clearing the fix makes the next getDeviceLocation() fall back to the providers' last
            // known locations.
            deviceLocation = null;

            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }

            locationListener = null;
        }

    }

    /**
     * The listener is told only when the new reading replaces the stored one.
     */
    private final void setDeviceLocation(final Location location) {

        if (isBetterLocation(location, deviceLocation)) {
            deviceLocation = location;
            if (listener != null) {
                listener.deviceDidUpdateLocation(location);
            }

        }
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     *
     * @param location
     *            The new Location that you want to evaluate
     * @param currentBestLocation
     *            The current Location fix, to which you want to compare the new
     *            one
     */
    private final boolean isBetterLocation(final Location location, final Location currentBestLocation) {

        // A reading within 500 m of the current fix is never better, whatever its accuracy or age.
        boolean isBetterLocation = false;
        if (location == null) {
            // No location is never better
            return isBetterLocation;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Only consider locations far enough from the current one
        final boolean isSignificantlyDistant = location.distanceTo(currentBestLocation) > MIN_DISTANCE_CHANGE;

        if (isSignificantlyDistant) {

            // Time is checked first: a reading more than 2 minutes newer is always better, and one
            // more than 2 minutes older is always worse.
            final long timeDelta = location.getTime() - currentBestLocation.getTime();
            final boolean isSignificantlyNewerTime = timeDelta > TWO_MINUTES;
            final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            final boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            if (isSignificantlyNewerTime) {
                return true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                return false;
            }

            // Check whether the new location fix is more or less accurate
            final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            final boolean isLessAccurate = accuracyDelta > 0;
            final boolean isMoreAccurate = accuracyDelta < 0;
            // A reading up to 200 m less accurate is still accepted if it is newer and comes from
            // the same provider.
            final boolean isSignificantlyLessAccurate = accuracyDelta > 200;


            // Check if the old and new location are from the same provider
            final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isLessAccurate) {
                isBetterLocation = true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                isBetterLocation = true;
            }
        }


        return isBetterLocation;
    }

    /**
     * Checks whether two providers are the same
     */
    private final boolean isSameProvider(String provider1, String provider2) {

        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns the cached fix. If there is none, it picks among the last known locations of
     * passive, network and GPS, in that order, and caches the result; returns null when none
     * exists.
     */
    public final Location getDeviceLocation() {

        if (deviceLocation == null) {

            Location lastLocation = null;

            // A later provider replaces an earlier one only if it passes isBetterLocation, which
            // means it must be more than 500 m away.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                Location lastLocationTmp = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                if (isBetterLocation(lastLocationTmp, lastLocation)) {
                    lastLocation = lastLocationTmp;
                }
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location lastLocationTmp = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (isBetterLocation(lastLocationTmp, lastLocation)) {
                    lastLocation = lastLocationTmp;
                }

            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location lastLocationTmp = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (isBetterLocation(lastLocationTmp, lastLocation)) {
                    lastLocation = lastLocationTmp;
                }

            }

            deviceLocation = lastLocation;

        }

        return deviceLocation;
    }

    private PromobiLocationManagerListener listener = null;

    public final void setListener(final PromobiLocationManagerListener listener) {
        this.listener = listener;
    }

}
