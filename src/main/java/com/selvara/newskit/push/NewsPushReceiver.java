/*
 * Routes push intents by action: registration answers go to the news service, messages to the push
 * handler stored by NewsKitEntryPoint. Other actions are ignored. It depends on
 * NewsKitEntryPoint.init having run in the process.
 */
package com.selvara.newskit.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvara.logutils.Log;
import com.selvara.newskit.NewsKitEntryPoint;
import com.selvara.newskit.remote.NewsClient;

/**
 * Takes the platform's push intents: a registration id goes to the news service, a message to the
 * app's push handler.
 */
public class NewsPushReceiver extends BroadcastReceiver{
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent){
		NewsKitEntryPoint entryPoint = NewsKitEntryPoint.getInstance();
		if(ACTION_REGISTRATION.equals(intent.getAction())){
			String registrationId = intent.getStringExtra("registration_id");
			// With no id, the push service's "error" extra is logged and nothing is sent.
			if(registrationId != null){
				// registerDevice sends on its own thread, so onReceive returns without waiting for
				// the network.
				new NewsClient(entryPoint.getNewsKitDatabaseHelper()).registerDevice(registrationId);
			}else{
				Log.w(getClass().getName(), "push registration failed: " + intent.getStringExtra("error"));
			}
		}else if(ACTION_RECEIVE.equals(intent.getAction())){
			// getPushHandler is null before init, and this call would then throw.
			entryPoint.getPushHandler().onMessage(context, intent);
		}
	}
}
