package com.selvara.essencemotards.gasprice.service.contract;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.essencemotards.gasprice.model.BoundaryBox;
import com.selvara.essencemotards.gasprice.service.GasStationService;
import com.selvara.rest.service.ServiceContract;

/**
 * Gas station service contract to list gas stations within a boundary box.
 */
public class ListGasStationBBoxContract extends ServiceContract {

	/**
	 * Action identifier
	 */
	public static final String ACTION = "com.selvara.android.essence.commons.gasprice.services.contracts.ListGaspriceBBoxContract.ACTION";

	/**
	 * Parameter key to store the request boundary box
	 */
	private static final String PARAM_BBOX = "contract.ListGaspriceBBoxContract.PARAM_BBOX";

	/**
	 * Parameter key to store the result limit
	 */
	private static final String PARAM_LIMIT = "contract.ListNearGasStationContract.PARAM_LIMIT";

	// ----------
	// OUT
	// ----------

	private int limit = 50;

	/**
	 * Boundary to search into. We will return result containing in this boundary box. Could be null if it was not
	 * found in the received intent.
	 */
	private BoundaryBox bbox = null;

	/**
	 * Constructor used when receiving an intent. Should NOT be used when constructing an intent.
	 */
	public ListGasStationBBoxContract(Intent intent) {
		// Configuring here, after the field initializers have run, keeps the parsed values from
		// being reset to null and 50.
		super();
		configureWithIntent(intent);
	}

	/**
	 * Constructor used when building an intent. You must pass the expected boundary over which you intend to search,
	 * Cannot be null !
	 */
	public ListGasStationBBoxContract(BoundaryBox bbox) {
		super();
		// Limit keeps its default of 50.
		this.bbox = bbox;
	}

	/**
	 * Constructor used when building an intent. You must pass the expected boundary over which you intend to search,
	 * Cannot be null !
	 */
	public ListGasStationBBoxContract(BoundaryBox bbox, int limit) {
		super();
		this.bbox = bbox;
		this.limit = limit;
	}

	@Override
	protected Bundle newBundleParams() {

		Bundle bundle = new Bundle();
		// The box travels as a Serializable value, so a null bbox is stored as null and read back
		// as null.
		bundle.putSerializable(PARAM_BBOX, bbox);
		bundle.putInt(PARAM_LIMIT, limit);

		return bundle;
	}

	@Override
	protected void parseBundleParams(Bundle paramsBundle) {
		// A missing key yields null, which makes isValid() false.
		bbox = (BoundaryBox) paramsBundle.getSerializable(PARAM_BBOX);
		// Bundle.getInt returns 0 when the key is absent, so a missing limit becomes 0, not 50.
		limit = paramsBundle.getInt(PARAM_LIMIT);
	}

	@Override
	protected Class<? extends Service> getProvider() {
		return GasStationService.class;
	}

	@Override
	protected String getActionIdentifier() {
		return ACTION;
	}

	/**
	 * (Public API) Indicates if this object contains enough information to be used on a request.
	 */
	@Override
	public final boolean isValid() {
		// Only the box is required; any limit, including 0, passes.
		return bbox != null;
	}

	public BoundaryBox getBbox() {
		return bbox;
	}

	public int getLimit() {
		return limit;
	}

}
