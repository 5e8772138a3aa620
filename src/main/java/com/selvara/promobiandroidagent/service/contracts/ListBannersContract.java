/*
 * Carries a location to PromobiService for the banner-listing call. It packs the location into a
 * bundle under a private key and can read it back from an intent. A contract without a location is
 * invalid, so postRequest rejects it.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ListBannersContract  extends ServiceContract{
	
	/**
	 * Restores the location from the intent's parameters through configureWithIntent.
	 */
	public ListBannersContract(Intent originalIntent){
		super();
		this.configureWithIntent(originalIntent);
	}
	

	public ListBannersContract(Location location){
		super();
		this.location = location;
	}
	

	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ListBannersContract.ACTION";
	private static final String PARAM_LOCATION = "com.selvara.promobiandroidagent.services.contracts.ListBannersContract.PARAM_LOCATION";
	
	private Location location = null;

	@Override
	protected final String getActionIdentifier() {
		return ListBannersContract.ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		Bundle bundle = new Bundle();
		// Stored as a Parcelable under PARAM_LOCATION, the same key parseBundleParams reads, so
		// the two must stay in step.
		bundle.putParcelable(ListBannersContract.PARAM_LOCATION, this.location);
		return bundle;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
		this.location = paramsBundle.getParcelable(ListBannersContract.PARAM_LOCATION);
	}

	@Override
	public final boolean isValid() {
		// Only the location is required; a null one makes postRequest throw
		// IllegalArgumentException.
		return this.location != null;
	}

	
	
	
	
	public final Location getLocation(){
		return location;
	}
	
}
