package com.selvara.essencemotards.gasprice.service.contract;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.selvara.essencemotards.gasprice.service.GasStationService;
import com.selvara.rest.service.ServiceContract;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Gas station service contract to fetch near gas stations given a geolocation.
 * 
 * <ul>
 * <li>How to use this contract in an {@link Intent} emitter : instantiate the contract with
 * {@link ListNearGasStationContract#ListNearGasStationContract(Location)} or
 * {@link ListNearGasStationContract#ListNearGasStationContract(Location, int)} to also limit the rows sent back by
 * the service.</li>
 * <li>How to use this contract in an {@link Intent} receiver : instantiate the contract with
 * {@link ListNearGasStationContract#ListNearGasStationContract(Intent)}, then
 * {@link ListNearGasStationContract#isValid()} must yield 'true' before you start using the contract.</li>
 * </ul>
 */
public class ListNearGasStationContract extends ServiceContract {

	/**
	 * Action identifier
	 */
	public static final String ACTION = "com.selvara.essencemotards.gasprice.service.contract.ListNearGasStationContract.ACTION";

	/**
	 * Parameter key to store the request location latitude
	 */
	private static final String PARAM_LOCATION_LAT = "contract.ListNearGasStationContract.PARAM_LOCATION.LAT";

	/**
	 * Parameter key to store the request location longitude
	 */
	private static final String PARAM_LOCATION_LONG = "contract.ListNearGasStationContract.PARAM_LOCATION.LONG";

	/**
	 * Parameter key to store the result limit
	 */
	private static final String PARAM_LIMIT = "contract.ListNearGasStationContract.PARAM_LIMIT";

	// ----------
	// OUT
	// ----------

	/**
	 * Constructor used when receiving an intent. Should NOT be used when constructing an intent.
	 */
	public ListNearGasStationContract(Intent intent) {
		// Field initializers declared below still run before this body, so the parsed location and
		// limit are not overwritten.
		super();
		configureWithIntent(intent);
	}

	// ----------
	// IN
	// ----------

	/**
	 * Location used as source for filter. Could be null if it was not found in the received intent.
	 */
	private Location location = null;

	// ----------
	// COMMON
	// ----------

	/**
	 * Limit to filter out returned rows.
	 */
	private int limit = 50;

	/**
	 * Constructor used when building an intent. You must pass the request {@link Location}, cannot be null !
	 */
	public ListNearGasStationContract(Location location) {
		super();
		this.location = location;
	}

	/**
	 * Constructor used when building an intent. You must pass the request {@link Location}, cannot be null !
	 */
	public ListNearGasStationContract(Location location, int limit) {
		super();
		this.location = location;
		this.limit = limit;
	}

	@Override
	protected final String getActionIdentifier() {
		return ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
		return GasStationService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		// Location must be non-null here, otherwise getLatitude throws NullPointerException.
		Bundle bundle = new Bundle();
		// US locale forces '.' as the decimal separator whatever the device locale, and parsing
		// uses the same locale. The default NumberFormat keeps at most three fraction digits, so
		// 48.858372 is sent as "48.858".
		bundle.putString(PARAM_LOCATION_LAT, DecimalFormat.getInstance(Locale.US).format(location.getLatitude()));
		bundle.putString(PARAM_LOCATION_LONG, DecimalFormat.getInstance(Locale.US).format(location.getLongitude()));
		bundle.putInt(PARAM_LIMIT, limit);
		return bundle;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {

		try {

			Double latitude = null;
			// NumberFormat.parse returns a Long for integral text such as "48" and a Double
			// otherwise such as "48.858". Both branches below turn either one into a double.
			Number latitudeNumber = DecimalFormat.getInstance(Locale.US).parse(paramsBundle.getString(PARAM_LOCATION_LAT));

			if (latitudeNumber instanceof Long) {
				latitude = ((Long) latitudeNumber).doubleValue();
			} else if (latitudeNumber instanceof Double) {
				latitude = ((Double) latitudeNumber);
			}

			Double longitude = null;
			Number longitudeNumber = DecimalFormat.getInstance(Locale.US).parse(paramsBundle.getString(PARAM_LOCATION_LONG));

			if (longitudeNumber instanceof Long) {
				longitude = ((Long) longitudeNumber).doubleValue();
			} else if (longitudeNumber instanceof Double) {
				longitude = ((Double) longitudeNumber);
			}

			// If either coordinate could not be converted, location stays null and isValid()
			// reports false.
			if (latitude != null && longitude != null) {
				// Only latitude and longitude are carried; accuracy, time and other Location
				// fields are not transmitted. The provider name is only a label.
				location = new Location("generated");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
			}

		} catch (ParseException e) {
			// Unparseable coordinate text aborts contract parsing with an unchecked exception
			// rather than an invalid contract.
			throw new RuntimeException(e);
		}
		// A missing limit reads as 0, not the default 50.
		limit = paramsBundle.getInt(PARAM_LIMIT);
	}

	/**
	 * (Public API) Indicates if this object contains enough information to be used on a request.
	 */
	@Override
	public final boolean isValid() {
		return location != null;
	}

	public final Location getLocation() {
		return location;
	}

	public int getLimit() {
		return limit;
	}

}
