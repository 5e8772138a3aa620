package com.selvara.promobiandroidagent.internal.media.action;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.models.Media;

/**
 * This class give you information about media abilities
 */
public final class MediaAbilitiesController {

	private Media media = null;
	private Context context = null;
	
	public MediaAbilitiesController(Media media, Context context) {
		this.media = media;
		this.context = context;
	}
	
	/**
	 * Any phone type other than PHONE_TYPE_NONE counts, so a device with no telephony radio is not
	 * offered click to call.
	 */
	private final boolean deviceHasPhoneAbility() {
		
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
	}
	
	/**
	 * @return <code>true</code> if clic to call is available
	 */
	public final boolean clicToCallAvailable() {
		
		boolean available = false;
		
		// A null or empty number never offers click to call, whatever the device.
		if (media.getPhoneNumber() != null && media.getPhoneNumber().length() > 0) {
			Log.i("MediaAbilitiesController", "media phone number : " + media.getPhoneNumber());
			available = deviceHasPhoneAbility();
		}
		
		return available;
	}
	
	/**
	 * @return <code>true</code> if clic to page is available
	 */
	public final boolean clicToPageAvailable() {
		
		boolean available = false;
		
		if (media.getPageUrl() != null && media.getPageUrl().length() > 0) {
			Log.i("MediaAbilitiesController", "media page url : " + media.getPageUrl());
			available = true;
		}
		
		return available;
	}
	
	/**
	 * @return <code>true</code> if clic to route is available
	 */
	public final boolean clicToRouteAvailable() {
		
		boolean available = false;
		
		// Both coordinates must be non-null. Zero values still count as set, since only null is
		// checked.
		if (media.getRoutingLocationLatitude() != null && media.getRoutingLocationLongitude() != null) {
			
			Log.i("MediaAbilitiesController", "media routing : " + media.getRoutingLocationLatitude() + "/" + media.getRoutingLocationLongitude());
			available = true;
		}
		
		return available;
	}
	
	/**
	 * @return <code>true</code> if clic to sponsor is available
	 */
	public final boolean clicToSponsorAvailable() {
		// Only null is checked, so any non-null sponsor identifier enables the action.
		return media.getSponsorPageIdentifier() != null;
	}
	
}
