/*
 * Describes the device-info posting call, which has no parameters, by giving the base contract its
 * action string and PromobiService as provider.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.contracts.SimpleEmptyServiceContract;

public final class PostDeviceInfosContract  extends SimpleEmptyServiceContract {
	
	public PostDeviceInfosContract(){
		super();
	}
	
	/**
	 * Builds an empty contract first and then applies the intent through configureWithIntent.
	 */
	public PostDeviceInfosContract(Intent originalIntent){
		super();
		this.configureWithIntent(originalIntent);
	}
	

	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.PostDeviceInfosContract.ACTION";
	
	
	
	@Override
	protected final String getActionIdentifier() {
		return PostDeviceInfosContract.ACTION;
	}

	
	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}
	
}
