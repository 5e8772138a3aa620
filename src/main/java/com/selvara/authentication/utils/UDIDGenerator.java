package com.selvara.authentication.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Utility class to generate UDID in an android environment.
 */
public final class UDIDGenerator{

	// Preference Name
	private static final String PREFS_DEVICE_ID = "device_id";

	/**
	 * cached device UDID
	 */
	private static String udid = null;


	/**
	 * Get a device UUID based on the device ANDROID_ID.
	 * @param context context.
	 * @return UDID.
	 */
	public static final String getUdid(Context context) {
		// The first result is kept in a static field and in default shared preferences. Later
		// calls return it without touching ANDROID_ID again.
		if(udid == null){
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String tmpUDID = prefs.getString(PREFS_DEVICE_ID, null);
			if(tmpUDID != null){
				udid = tmpUDID;
			}else{
		    	String temporaryUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				// A null ANDROID_ID, or one equal to this constant, is replaced by a random UUID.
				// That value survives only through the stored preference.
				if(temporaryUDID == null || temporaryUDID.equals("9774d56d682e549c")){
		    		temporaryUDID = UUID.randomUUID().toString();	    		
		    	}
				// The source id is hashed, so only 40 hex characters (20 SHA-1 bytes) are ever
				// stored or returned.
				udid = new String(convertToHex(sha1(temporaryUDID)));
				prefs.edit().putString(PREFS_DEVICE_ID, udid).commit();
			}
		}
		return udid;
	}

	/**
	 * Generates a SHA-1 hash for the provided string.
	 * @param stringToConvert string to convert to SHA-1.
	 * @return raw byte array result of the hash.
	 */
	private static final byte[] sha1(String stringToConvert) {
		byte[] bytesToConvert = null;
		try {
			bytesToConvert = stringToConvert.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytesToConvert = stringToConvert.getBytes();
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(bytesToConvert);
		} catch (NoSuchAlgorithmException e) {

		}
		return bytesToConvert;
	}

	/**
	 * Converts a raw byte array to a readable hexadecimal string
	 * @param data byte array result of a hash.
	 * @return String readable hexadecimal string.
	*/
	private static final String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// The mask drops the sign extension from the byte-to-int promotion. Example: byte 0xA3
			// gives high nibble 0xA, low nibble 0x3, output "a3".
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
