/*
 * Stand-in for the Flurry analytics agent, which no registry serves: it sends nothing and only logs
 * the calls the app makes.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean reportLocation) {
		Log.d(TAG, "report location: " + reportLocation);
	}

	/**
	 * The apiKey is ignored here, while Flurry's agent opens the session for that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session of " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session of " + context.getClass().getName());
	}
}
