/*
 * Carries a location to PromobiService for the interstitial-listing call, with the same shape as
 * the banner contract but with its own action and key strings. The location goes into a parameter
 * bundle, and a received intent restores it. A missing location marks the contract invalid.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ListInterstitialsContract  extends ServiceContract{
	
	/**
	 * Fills the location from the intent through configureWithIntent, which ends up in
	 * parseBundleParams.
	 */
	public ListInterstitialsContract(Intent originalIntent){
		super();
		this.configureWithIntent(originalIntent);
	}
	

	public ListInterstitialsContract(Location location){
		super();
		this.location = location;
	}
	

	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ListInterstitialsContract.ACTION";
	private static final String PARAM_LOCATION = "com.selvara.promobiandroidagent.services.contracts.ListInterstitialsContract.PARAM_LOCATION";
	
	private Location location = null;

	@Override
	protected final String getActionIdentifier() {
		return ListInterstitialsContract.ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		Bundle bundle = new Bundle();
		// Written under PARAM_LOCATION as a Parcelable, and parseBundleParams must read the same
		// key back.
		bundle.putParcelable(ListInterstitialsContract.PARAM_LOCATION, this.location);
		return bundle;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
		this.location = paramsBundle.getParcelable(ListInterstitialsContract.PARAM_LOCATION);
	}

	@Override
	public final boolean isValid() {
		// A null location fails validation, so the helper throws before starting the service.
		return this.location != null;
	}

	
	
	
	
	public final Location getLocation(){
		return location;
	}
	
}
