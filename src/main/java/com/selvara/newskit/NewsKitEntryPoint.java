/*
 * Keeps the news library's per-process setup: bundle id, push handler and database helper, set
 * once by init and read by NewsClient, NewsPushReceiver and the list controller. init must run
 * before any of them, since the getters return null until then. In GCM mode init also starts push
 * registration, whose answer arrives through NewsPushReceiver.
 */
package com.selvara.newskit;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selvara.newskit.internal.db.NewsKitDatabaseHelper;
import com.selvara.newskit.push.BaseNewsPushHandler;
import com.selvara.newskit.remote.NewsClient;

/**
 * Entry point of the news library: its store, the app's bundle id on the news service, its push
 * handler, and the push registration.
 */
public final class NewsKitEntryPoint{
	private String bundleId = null;
	private BaseNewsPushHandler pushHandler = null;
	private NewsKitDatabaseHelper databaseHelper = null;

	private NewsKitEntryPoint(){
	}

	public static NewsKitEntryPoint getInstance(){
		return SingletonHolder.instance;
	}

	/**
	 * In GCM push mode, asks the platform's push service for a registration; NewsPushReceiver gets
	 * the answer. A device without that service leaves the app without push.
	 */
	public void init(Context context, String bundleId, String pushProjectId, BaseNewsPushHandler handler){
		this.bundleId = bundleId;
		this.pushHandler = handler;
		// The application context is used so the helper does not hold on to an activity.
		this.databaseHelper = new NewsKitDatabaseHelper(context.getApplicationContext());
		// NewsClient.pushMode is read here, so it must be set before init for registration to
		// start.
		if(NewsClient.pushMode == NewsClient.PushMode.GCM){
			Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
			registration.setPackage("com.google.android.gsf");
			// The push service uses this PendingIntent to identify the calling app.
			registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registration.putExtra("sender", pushProjectId);
			context.startService(registration);
		}
	}

	public void destroy(){
		// Closes the store; calling it before init throws NullPointerException, since the helper
		// is still null.
		databaseHelper.close();
	}

	public NewsKitDatabaseHelper getNewsKitDatabaseHelper(){
		return databaseHelper;
	}

	public String getBundleId(){
		return bundleId;
	}

	public BaseNewsPushHandler getPushHandler(){
		return pushHandler;
	}

	private static class SingletonHolder{
		private final static NewsKitEntryPoint instance = new NewsKitEntryPoint();
	}
}
