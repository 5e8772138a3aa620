/*
 * setLocationInquiryAllowed keeps no value here.
 */
package com.google.ads.mediation.inmobi;

/**
 * Stand-in for the InMobi adapter of the AdMob SDK, an ad service that cannot be had here: the
 * extras of an ad request, which the stand-in request ignores.
 */
public class InMobiAdapterExtras {
	public void setLocationInquiryAllowed(boolean allowed) {
	}
}
