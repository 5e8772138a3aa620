package com.selvara.essencemotards.gasprice.service.contract;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.essencemotards.gasprice.model.BikerProfile;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.essencemotards.gasprice.service.GasStationService;
import com.selvara.rest.service.ServiceContract;

/**
 * Contract asking GasStationService to update a biker profile together with the preferred gas
 * type.
 */
public class UserUpdateContract extends ServiceContract {

	/**
	 * Action identifier
	 */
	public static final String ACTION = "com.selvara.android.essence.commons.gasprice.services.contracts.UserUpdateContract.ACTION";

	/**
	 * Parameter key to store the biker profile
	 */
	private static final String PARAM_BIKER_PROFILE = "contract.UserUpdateContract.PARAM_BIKER_PROFILE";

	/**
	 * Parameter key to store the preferred gas type
	 */
	private static final String PARAM_PREFERED_GAS_TYPE = "contract.UserUpdateContract.PARAM_PREFERED_GAS_TYPE";

	/**
	 * Parameter key to store the result limit
	 */
	private static final String PARAM_LIMIT = "contract.UserUpdateContract.PARAM_LIMIT";

	/**
	 * Used when the building constructor gets no limit. A received intent without the key yields 0
	 * instead.
	 */
	private int limit = 50;

	/**
	 * Biker profile to update. Could be null if it was not found in the received intent.
	 */
	private BikerProfile profile = null;

	/**
	 * Preferred gas type of the user.
	 */
	private GasTypeEnum gasType = null;

	/**
	 * Constructor used when receiving an intent. Should NOT be used when constructing an intent.
	 */
	public UserUpdateContract(Intent intent) {
		super();
		configureWithIntent(intent);
	}

	/**
	 * Constructor used when building an intent. You must pass the biker profile, cannot be null !
	 */
	public UserUpdateContract(BikerProfile profile, GasTypeEnum preferedGasType) {
		super();
		this.profile = profile;
		// Limit keeps its default of 50.
		this.gasType = preferedGasType;
	}

	/**
	 * Constructor used when building an intent. You must pass the biker profile, cannot be null !
	 */
	public UserUpdateContract(BikerProfile profile, GasTypeEnum preferedGasType, int limit) {
		super();
		this.profile = profile;
		this.limit = limit;
		this.gasType = preferedGasType;
	}

	@Override
	protected Bundle newBundleParams() {

		Bundle bundle = new Bundle();
		// The profile travels as a Parcelable.
		bundle.putParcelable(PARAM_BIKER_PROFILE, profile);
		// The gas type is sent as its string form, so a null gas type throws NullPointerException
		// here. Reading it back relies on GasTypeEnum.fromModelType accepting what toString
		// produces.
		bundle.putSerializable(PARAM_PREFERED_GAS_TYPE, gasType.toString());
		bundle.putInt(PARAM_LIMIT, limit);

		return bundle;
	}

	@Override
	protected void parseBundleParams(Bundle paramsBundle) {
		profile = paramsBundle.getParcelable(PARAM_BIKER_PROFILE);
		// The cast expects the String written by newBundleParams.
		gasType = GasTypeEnum.fromModelType((String) paramsBundle.getSerializable(PARAM_PREFERED_GAS_TYPE));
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
		// Only the profile is required; gasType may still be null.
		return profile != null;
	}

	public BikerProfile getProfile() {
		return profile;
	}

	public GasTypeEnum getGasType() {
		return gasType;
	}

	public int getLimit() {
		return limit;
	}

}
