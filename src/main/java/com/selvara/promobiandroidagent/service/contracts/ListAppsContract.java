/*
 * Describes the list-apps call, which takes no parameters. Its action string and its
 * PromobiService provider are what the base contract uses to address the service, and there are no
 * parameters to pack.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.contracts.SimpleEmptyServiceContract;

public class ListAppsContract  extends SimpleEmptyServiceContract {
	
	public ListAppsContract(){
		super();
	}
	
	/**
	 * Rebuilds the contract from a received intent through the base class constructor.
	 */
	public ListAppsContract(Intent originalIntent){
		super(originalIntent);
	}
	

	// static	
	public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ListAppsContract.ACTION";
	
	
	
	@Override
	protected final String getActionIdentifier() {
		return ListAppsContract.ACTION;
	}

	
	@Override
	protected final Class<? extends Service> getProvider() {
		return PromobiService.class;
	}
	
	
}
