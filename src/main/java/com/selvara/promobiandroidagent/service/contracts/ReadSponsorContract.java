/*
 * Carries one sponsor identifier to PromobiService for the sponsor-reading call. The identifier is
 * written to and read from the parameter bundle as a string. A contract without an identifier is
 * invalid.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ReadSponsorContract  extends ServiceContract{
	
	/**
	 * Restores sponsorId from the intent through configureWithIntent.
	 */
	public ReadSponsorContract(Intent originalIntent){
		super();
		this.configureWithIntent(originalIntent);
	}
	

	public ReadSponsorContract(String sponsorId){
		super();
		this.sponsorId = sponsorId;
	}
	

	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ReadSponsorContract.ACTION";
	/**
	 * This key is public, unlike the parameter keys of the other contracts here, so code outside
	 * the class can read the identifier from a bundle.
	 */
	public static final String PARAM_SPONSOR_ID = "com.selvara.promobiandroidagent.services.contracts.ReadSponsorContract.PARAM_SPONSOR_ID";
	public static final String PARAM_SPONSOR_WITH_IMAGE = "com.selvara.promobiandroidagent.services.contracts.ReadSponsorContract.PARAM_SPONSOR_WITH_IMAGE";
	
	
	private String sponsorId = null;

	@Override
	protected final String getActionIdentifier() {
		return ReadSponsorContract.ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		Bundle bundle = new Bundle();
		// Written under PARAM_SPONSOR_ID, the same key that parseBundleParams reads.
		bundle.putString(ReadSponsorContract.PARAM_SPONSOR_ID, this.sponsorId);
		return bundle;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
		this.sponsorId = paramsBundle.getString(ReadSponsorContract.PARAM_SPONSOR_ID);
	}

	@Override
	public final boolean isValid() {
		// A null sponsorId fails validation, and the helper throws before any request is recorded.
		return this.sponsorId != null;
	}

	
	
	
	
	public final String getSponsorId(){
		return sponsorId;
	}
	
}
