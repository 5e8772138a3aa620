/*
 * Returns a device identifier that persists across calls and restarts. The first call in a process
 * reads it from default shared preferences. If it is absent, the code takes the secure Android ID,
 * or a random UUID when that ID is null or equals one hard-coded value, stores the lowercase hex
 * SHA-1 of it, and caches the result in a static field.
 */
package com.selvara.promobiandroidagent.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.selvara.logutils.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class UDIDGenerator {

	private static final String PREFS_DEVICE_ID = "device_id";

	/**
	 * Process-wide cache; once it is set, later calls skip preferences entirely.
	 */
	private static String udid = null;

	public static final String getUdid(final Context context) {

		if (udid == null) {

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final String udidFromPrefs = prefs.getString(PREFS_DEVICE_ID, null);
			if (udidFromPrefs != null) {

				udid = udidFromPrefs;

			} else {

				final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				String temporaryUDID = androidId;

				if (temporaryUDID == null || temporaryUDID.equals("9774d56d682e549c")) {

					temporaryUDID = UUID.randomUUID().toString();
					Log.d(UDIDGenerator.class.getName(), "udid generated from uuid : " + temporaryUDID);
				}

				udid = new String(convertToHex(sha1(temporaryUDID)));
				// commit writes synchronously, so later processes find the stored value instead of
				// generating a new one.
				prefs.edit().putString(PREFS_DEVICE_ID, udid).commit();
				Log.d(UDIDGenerator.class.getName(), "save the udid on default shared preferences : " + udid);
			}
			Log.d(UDIDGenerator.class.getName(), "generated udid: " + udid);
		}

		return udid;
	}

	private static final byte[] sha1(String stringToConvert) {
		MessageDigest digest = null;

		byte[] bytesToConvert;
		try {
			bytesToConvert = stringToConvert.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytesToConvert = stringToConvert.getBytes();
		}

		// If SHA-1 is unavailable, the unhashed UTF-8 bytes are returned.
		try {
			digest = MessageDigest.getInstance("SHA-1");
			bytesToConvert = digest.digest(bytesToConvert);

		} catch (NoSuchAlgorithmException e) {
		}

		return bytesToConvert;
	}

	private static final String convertToHex(final byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// Each byte gives two lowercase hex digits, high nibble first, so 0xA5 gives "a5"; the
			// mask removes sign-extended bits.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

}
