/*
 * Gives the code static logging methods with the same tags and levels as android.util.Log.
 */
package com.selvara.logutils;

import android.content.Context;

/**
 * Static logging front that hands on to android.util.Log. A null message is logged as "null"
 * instead of throwing, since callers pass e.getLocalizedMessage().
 */
public final class Log{
	/** Whether optional diagnostics (e.g. cache statistics) are logged. */
	public static final boolean LOGGING = false;

	private Log(){
	}

	/**
	 * Does nothing with the context; calling it changes no logging.
	 */
	public static void initialize(Context context){
	}

	public static void v(String tag, String msg){
		// Each level forwards the tag unchanged to the matching android.util.Log method.
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg){
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg){
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg){
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg){
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
