package com.selvara.essencemotards.gasprice.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.selvara.logutils.Log;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * GPS location manager wrapper.
 * <p/>
 * This class also caches the last location in private storage. A subsequent location update
 * replaces that cached location when it is better.
 *
 */
public class GpsLocationManager
{
	/**
	 * Listener interface implemented by user to get new location notifications.
	 */
	public interface GpsLocationManagerListener
	{
		/**
		 * Called by GpsLocationManager when a new location is available.
		 *
		 * @param location : the new location found.
		 */
		void deviceDidUpdateLocation(final Location location);
	}

	// Shared preferences file name for persistence
	private static final String PREF_NAME      = "essence_motards_last_loc";
	/**
	 * Minimum time between updates requested from each provider: 1000 * 60 * 5 = 300000 ms, five
	 * minutes.
	 */
	private static final int MIN_TIME_BETWEEN_2_GPS_POSITIONS = 1000 * 60 * 5;
	/**
	 * In metres. Used both as the minimum move for provider updates and as the distance a fix must
	 * differ by before isBetterLocation weighs replacing the current one.
	 */
	private static final int MIN_DISTANCE_CHANGE              = 500;
	private LocationManager    locationManager      = null;   // Location manager providing location services
	private boolean            started              = false;  // true if location updates are asked to provider.
	private Location           deviceLocation       = null;   // Device location.
	private GpsLocationManagerListener listener = null;   // External listener, get new location when available.
	private Context            context              = null;

	/**
	 * Wrapper for content provider.
	 *
	 * @param context : view context providing that wrapper.
	 */
	public GpsLocationManager(final Context context)
	{
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// A restored fix has no time or accuracy set, so both read as 0. Any later fix more than
		// 500 m away is then significantly newer and replaces it.
		loadLocationFromPrefs(); // initialize location with latest saved value.
	}

	/**
	 * Check if one of the location providers (GPS, network or passive) is enabled.
	 *
	 * @return true if any provider enabled
	 */
	public final boolean isGPSAvailable()
	{
		boolean isAnyProviderEnabled = false;
		if(this.locationManager == null)
		{
			isAnyProviderEnabled = false;
		}
		else
		{
			isAnyProviderEnabled =
					this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
							|| this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
							|| this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		}
		return isAnyProviderEnabled;
	}

	/**
	 * Start gps fix. Uses the best last known location, then requests updates from each enabled
	 * provider.
	 */
	public final void start()
	{
		// Stays null if no provider is enabled or none has a last known fix; useNewLocation
		// ignores null.
		Location lastLocation = null;
        // Repeated calls do not register the listener twice; stop() clears the flag so start can
        // run again.
        if (this.started == false)
        {
			Log.i(getClass().getName(), "starting location updates");
			this.started = true;

			// Candidates are compared in the order passive, network, GPS, each against the best so
			// far. A later provider wins only if isBetterLocation prefers it.
			if(this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				Location passifLocation = this.locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (isBetterLocation(passifLocation, lastLocation)) {
					lastLocation = passifLocation;
				}
			}

			if(this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Location lastWifiCellLocation = this.locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (isBetterLocation(lastWifiCellLocation, lastLocation)) {
					lastLocation = lastWifiCellLocation;
				}
			}


			if(this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				final Location lastGPSLocation = this.locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (isBetterLocation(lastGPSLocation, lastLocation)) {
					lastLocation = lastGPSLocation;
				}
			}

            // Runs before updates are requested, so the listener gets the best cached fix first,
            // if it beats the stored one.
            useNewLocation(lastLocation);
			if (isGPSAvailable() == true)
            {
				if(this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
					this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BETWEEN_2_GPS_POSITIONS, MIN_DISTANCE_CHANGE,
							this.locationListener);
				}

				if(this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BETWEEN_2_GPS_POSITIONS,
							MIN_DISTANCE_CHANGE,
							this.locationListener);
				}

				if(this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							MIN_TIME_BETWEEN_2_GPS_POSITIONS,
							MIN_DISTANCE_CHANGE,
							this.locationListener);
				}

            }
        }
	}

	/**
	 * Stop gps fix and location updates.
	 */
	public final void stop()
	{
		Log.i(getClass().getName(), "stopping location updates");
		this.started = false;
		this.locationManager.removeUpdates(this.locationListener);
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return true if the new location should replace the current fix.
	 */
	private final boolean isBetterLocation(final Location location, final Location currentBestLocation)
	{
		// A fix within MIN_DISTANCE_CHANGE of the current one is never better, whatever its age or
		// accuracy. Only moves over 500 m are weighed.
		boolean isBetter = false;
		if (location != null)
		{
			if (currentBestLocation == null)
			{
				isBetter = true;
			}
			else
			{
				final float distFromLast = location.distanceTo(currentBestLocation);
				final boolean isRadicallyDifferent = (distFromLast > MIN_DISTANCE_CHANGE);
				if (isRadicallyDifferent)
				{
					// Check whether the new location fix is newer or older
					final long timeDelta = location.getTime() - currentBestLocation.getTime();
					// TWO_MINUTES is 120000 ms. For example, a delta of 150000 ms wins outright
					// and -150000 ms loses outright.
					final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
					final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
					final boolean isNewer = timeDelta > 0;

					// If it's been more than two minutes since the current location, use the new location
					if (isSignificantlyNewer)
					{
						isBetter = true;
					}
					// If the new location is more than two minutes older, it must be worse
					else if (isSignificantlyOlder)
					{
						isBetter = false;
					}
					else
					{
						// Check whether the location fix is more or less accurate
						final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
						final boolean isLessAccurate = accuracyDelta > 0;
						final boolean isMoreAccurate = accuracyDelta < 0;
						// Accuracy is a radius in metres, so a larger value is worse. A newer fix
						// from the same provider may be up to 200 m worse and still win.
						final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

						// Check if the old and new location are from the same provider
						final boolean isFromSameProvider = isSameProvider(location.getProvider(),
								currentBestLocation.getProvider());

						// Determine location quality using a combination of timeliness and accuracy
						if (isMoreAccurate)
						{
							isBetter = true;
						}
						else if (isNewer && !isLessAccurate)
						{
							isBetter = true;
						}
						else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
						{
							isBetter = true;
						}
					}
				}
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private final boolean isSameProvider(final String provider1, final String provider2)
	{
		// Two null providers count as the same.
		boolean isSame = true;
		if (provider1 == null)
		{
			isSame = provider2 == null;
		}
		else
		{
			isSame = provider1.equals(provider2);
		}
		return isSame;
	}

	/**
	 * LocationListener called when a new position is provided.
	 */
	private final LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(final Location location)
		{
			Log.v(getClass().getName(), "new location");

			// Only fixes that pass isBetterLocation reach the cache and the listener.
			useNewLocation(location);// Check if new location is better than old one to decide whether it should be saved.
		}

		public void onStatusChanged(final String provider, final int status, final Bundle extras)
		{
			if (status == LocationProvider.AVAILABLE)
			{
				Log.v(getClass().getName(), "onStatusChanged : available");
			}
			else
			{
				Log.v(getClass().getName(), "onStatusChanged : not available");
			}
		}

		public void onProviderEnabled(final String provider)
		{
		}

		public void onProviderDisabled(final String provider)
		{
		}
	};

	/**
	 * Check if new location is more accurate than previous fix. Save cache if it is.
	 * @param location : new location given by listener.
	 */
	private final void useNewLocation(final Location location)
	{
		Log.v(getClass().getName(), "useNewLocation");
		// The field is set before saving because saveLocationIntoPrefs reads the provider from it.
		// The listener runs last, after the cache is written.
		if (isBetterLocation(location, this.deviceLocation) == true)
		{
			Log.v(getClass().getName(), "useNewLocation isBetterLocation");
			this.deviceLocation = location;

			saveLocationIntoPrefs(location);

			if (this.listener != null)
			{
				this.listener.deviceDidUpdateLocation(location);
			}
		}
		else
		{
			Log.v(getClass().getName(), "useNewLocation is not betterLocation");
		}
	}

	/**
	 * Save location provider, latitude and longitude to private shared preference storage.
	 * @param location : new location given by provider.
	 */
	private void saveLocationIntoPrefs(final Location location)
	{
		final SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// We need an Editor object to make preference changes.
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("provider", this.deviceLocation.getProvider());
		if (location != null)
		{
			// store latitude and longitude as strings in US format, with six fraction digits.
			editor.putString("latitude", String.format(Locale.US, "%f", location.getLatitude()));
			editor.putString("longitude", String.format(Locale.US, "%f", location.getLongitude()));
		}

		// Commit the edits!
		editor.commit();
	}

	/**
	 * Initialize the location from shared preferences saved into private application storage. The
	 * listener is not called; the restored fix serves as a starting point that later location
	 * provider updates are compared against.
	 */
	private void loadLocationFromPrefs()
	{
		// Restore preferences
		final SharedPreferences settings = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		// Without a provider key nothing is restored, even if coordinates are stored.
		final boolean hasProviderPref = settings.contains("provider");
		// Try to get and parse string latitude/longitude as US numbers, as they were saved.
		try
		{
			if (hasProviderPref)
			{

				Double latitude = null;
				Double longitude = null;
				final boolean hasLatitude = settings.contains("latitude");
				if (hasLatitude == true)
				{
					final Object value = DecimalFormat.getInstance(Locale.US).parse(settings.getString("latitude", ""));
					// Integral values are parsed as Long.
					if (value instanceof Long)
					{
						latitude = ((Long) value).doubleValue();
					}
					else if (value instanceof Double)
					{
						latitude = (Double) value;
					}
				}

				final boolean hasLongitude = settings.contains("longitude");
				if (hasLongitude == true)
				{
					final Object value = DecimalFormat.getInstance(Locale.US).parse(settings.getString("longitude", ""));
					// Integral values are parsed as Long.
					if (value instanceof Long)
					{
						longitude = ((Long) value).doubleValue();
					}
					else if (value instanceof Double)
					{
						longitude = (Double) value;
					}
				}

				// Both coordinates are needed; with only one, deviceLocation stays null.
				if (latitude != null && longitude != null)
				{
					// restore latest location into location object by provider as in provider preferences.
					this.deviceLocation = new Location(settings.getString("provider", "generated"));
					this.deviceLocation.setLatitude(latitude);
					this.deviceLocation.setLongitude(longitude);
				}
			}
		}
		catch (ParseException e1)
		{
			// A malformed stored value leaves deviceLocation null, so the first real fix is taken
			// as is.
			Log.v(getClass().getName(), "invalid saved location");
		}

	}

	/**
	 * Get current best location fix.
	 * @return location with best accuracy.
	 */
	public final Location getDeviceLocation()
	{
		// Null until a fix is restored or received.
		return this.deviceLocation;
	}

	/**
	 * User must implement GpsLocationManagerListener to get new location when available. Location
	 * update listeners are called by GpsLocationManager.
	 * @param listener : user listener
	 */
	public final void setListener(final GpsLocationManagerListener listener)
	{
		// Replaces any previous listener; null stops notifications.
		this.listener = listener;
	}
	
	/**
	 * 1000 * 60 * 2 = 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
}
