/*
 * Carries a zone identifier to PromobiService for the sponsor-listing call. The identifier travels
 * as a bundle string under a private key and is read back from a received intent. The contract is
 * valid only when the zone identifier is set.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ListSponsorsContract  extends ServiceContract{
	
	/**
	 * Reads zoneId back from the intent through configureWithIntent.
	 */
	public ListSponsorsContract(Intent originalIntent){
		super();
		this.configureWithIntent(originalIntent);
	}
	

	public ListSponsorsContract(String zoneId){
		super();
		this.zoneId = zoneId;
	}
	

	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ListSponsorsContract.ACTION";
	private static final String PARAM_ZONE_ID = "com.selvara.promobiandroidagent.services.contracts.ListSponsorsContract.PARAM_ZONE_ID";
	
	private String zoneId = null;

	@Override
	protected final String getActionIdentifier() {
		return ListSponsorsContract.ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		Bundle bundle = new Bundle();
		// Must use the same PARAM_ZONE_ID key that parseBundleParams reads.
		bundle.putString(ListSponsorsContract.PARAM_ZONE_ID, this.zoneId);
		return bundle;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
		this.zoneId = paramsBundle.getString(ListSponsorsContract.PARAM_ZONE_ID);
	}

	@Override
	public final boolean isValid() {
		// A null zoneId makes postRequest reject the contract with IllegalArgumentException.
		return this.zoneId != null;
	}

	
	
	
	
	public final String getZoneId(){
		return zoneId;
	}
	
}
