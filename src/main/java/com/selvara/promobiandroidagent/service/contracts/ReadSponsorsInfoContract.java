/*
 * Carries a required location and an optional partition name to PromobiService for the
 * sponsor-info call. Both go into the parameter bundle under private keys and are read back from a
 * received intent. Only the location decides validity, so a contract without a partition is still
 * accepted.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

public final class ReadSponsorsInfoContract  extends ServiceContract{
	
	/**
	 * Restores both location and partition from the intent through configureWithIntent.
	 */
	public ReadSponsorsInfoContract(Intent originalIntent){
		super();
		this.configureWithIntent(originalIntent);
	}
	

	/**
	 * Delegates with a null partition.
	 */
	public ReadSponsorsInfoContract(Location location){
		this(location, null);
	}
	
	public ReadSponsorsInfoContract(Location location, String partition){
		super();
		this.location = location;
		this.partition = partition;
	}
	


	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ReadSponsorsInfoContract.ACTION";
	private static final String PARAM_LOCATION = "com.selvara.promobiandroidagent.services.contracts.ReadSponsorsInfoContract.PARAM_LOCATION";
	private static final String PARAM_PARTITION_NAME = "com.selvara.promobiandroidagent.services.contracts.ReadSponsorsInfoContract.PARAM_PARTITION_NAME";
	
	private Location location = null;
	private String partition = null;

	@Override
	protected final String getActionIdentifier() {
		return ReadSponsorsInfoContract.ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		Bundle bundle = new Bundle();
		// The partition key is written only when a partition is set, so a null partition leaves
		// the bundle without that key.
		if(this.partition != null){
			bundle.putString(ReadSponsorsInfoContract.PARAM_PARTITION_NAME, this.partition);
		}
		bundle.putParcelable(ReadSponsorsInfoContract.PARAM_LOCATION, this.location);
		return bundle;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
		this.location = paramsBundle.getParcelable(ReadSponsorsInfoContract.PARAM_LOCATION);
		// getString returns null when the key is absent, so a contract built without a partition
		// reads back with a null partition.
		this.partition = paramsBundle.getString(ReadSponsorsInfoContract.PARAM_PARTITION_NAME);
	}

	@Override
	public final boolean isValid() {
		// The partition is optional here; only a null location makes the contract invalid.
		return this.location != null;
	}

	
	
	
	
	public final Location getLocation(){
		return location;
	}
	
	public final String getPartition(){
		return partition;
	}
	
}
