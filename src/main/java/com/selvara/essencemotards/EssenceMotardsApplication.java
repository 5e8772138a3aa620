/*
 * Ties the process lifecycle to the entry point: init runs after super on creation, and destroy
 * runs before super on termination.
 */
package com.selvara.essencemotards;

import android.app.Application;

public final class EssenceMotardsApplication extends Application{

	@Override
	public final void onCreate(){
		super.onCreate();
		EssenceMotardsEntryPoint.getInstance().init(this);
	}
	
	@Override
	public final void onTerminate(){
		EssenceMotardsEntryPoint.getInstance().destroy();
		super.onTerminate();
	}
}
