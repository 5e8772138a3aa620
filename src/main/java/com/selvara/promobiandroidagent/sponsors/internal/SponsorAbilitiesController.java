package com.selvara.promobiandroidagent.sponsors.internal;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.models.Sponsor;

/**
 * Controls if a {@link Sponsor} has the ability to suggest advanced features like click to call, push page or routing
 * when its banner is tapped
 * 
 */
public final class SponsorAbilitiesController {

    /***************************** ATTRIBUTES ************************************************************************/

	private Sponsor sponsor = null;
    
    /**
     * The sponsor is dereferenced by every availability check below, so the constructor must not
     * be given a null sponsor.
     */
    private Context context = null;
    
    /***************************** INITIALIZATION ********************************************************************/

    /**
     * Create a new SponsorAbilitiesController instance for the specified {@link Sponsor}
     * @param sponsor the sponsor
     * @param context current context
     */
	public SponsorAbilitiesController(Sponsor sponsor, Context context) {
		super();
		this.sponsor = sponsor;
		this.context = context;
	}

    /***************************** SYSTEM ABILITIES ******************************************************************/
	
	/**
     * Internal function to detect if the current device has the phone ability
     * @return YES if the device has the ability to do phone call
     */
    private final boolean deviceHasPhoneAbility() {
            boolean hasPhoneAbility = false;

            // PHONE_TYPE_NONE means the device has no telephony radio, so click to call stays off
            // even when the sponsor has a number.
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int mode = telephonyManager.getPhoneType();
            hasPhoneAbility = (mode != TelephonyManager.PHONE_TYPE_NONE);
            
            return hasPhoneAbility;
    }
	
	/***************************** SPONSOR ADVANCED FEATURES *********************************************************/
    
    /**
     * Does the sponsor of this controller own a phone number to use with a click to call initiated by the user
     * @return YES if the sponsor owns a valid phone number
     */
	public final boolean clicToCallAvailable() {
    	boolean res = false; 
    	
    	// A null or empty number returns false without querying the telephony service at all.
    	if (this.sponsor.getPhoneNumber() != null && this.sponsor.getPhoneNumber().length() > 0) {
			Log.i(this.getClass().getName(), "media phone number : " + this.sponsor.getPhoneNumber());
			
			// check if the device has the click to call ability
			res = this.deviceHasPhoneAbility();
		}
    	
    	return res;
    }
    
    /**
     * Does the sponsor of this controller owns a page url that can be viewed with the click to page advanced feature
     * available as a user interaction when sponsor banner is tapped
     * @return YES if the sponsor owns a valid page url
     */
    public final boolean clicToPageAvailable() {
    	boolean res = false; 
    	
    	// Any non-empty string counts here; the url is not parsed or checked for a scheme.
    	if (this.sponsor.getPageUrl() != null && this.sponsor.getPageUrl().length() > 0) {
			Log.i(this.getClass().getName(), "sponsor page url : " + this.sponsor.getPageUrl());
			res = true;
		}
    	
    	return res;
    }
    
    /**
     * Does the sponsor of this controller owns a lat/long couple that can be used with the click to route advanced feature
     * available as a user interaction when sponsor banner is tapped
     * @return YES if the sponsor owns a valid lat/long couple
     */
    public final boolean clicToRouteAvailable() {
    	boolean res = false; 
    	
    	// Both coordinates must be non-null; a zero latitude or longitude still counts as a
    	// routing location.
    	if (this.sponsor.getRoutingLocationLatitude() != null && this.sponsor.getRoutingLocationLongitude() != null) {
			Log.i(this.getClass().getName(), "sponsor routing : " + this.sponsor.getRoutingLocationLatitude() + "/" + this.sponsor.getRoutingLocationLongitude());
			res = true;
		}
    	
    	return res;
	}

}
