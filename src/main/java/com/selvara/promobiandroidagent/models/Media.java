/*
 * Persisted ad media record in the "promobi" data model, carrying links, contact and location
 * fields, timing data and two encoded URL sets, one for banners and one for interstitials. The URL
 * getters decode a set through UrlsWrapper and then pick the entry best suited to the current
 * display: banners by screen density, interstitials by pixel distance to a fixed table of sizes. A
 * per-media display throttle is kept outside the database in SharedPreferences. markAsPrinted
 * records the time there and shouldBePrinted compares against it. A static finder loads a record
 * by its identifier.
 */
package com.selvara.promobiandroidagent.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DateTimeFieldMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.models.ManagedObject;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DataModelMarker(name = "promobi")
@SuppressWarnings("UnusedDeclaration")
public final class Media extends ManagedObject {
	
	private static final String BANNER_SIZE_320x50 = "320x50";
	private static final String BANNER_SIZE_320x50_RETINA = BANNER_SIZE_320x50 + "@2x";

	private static final String INTERSTITIAL_SIZE_VERTICAL = "vertical";
	private static final String INTERSTITIAL_SIZE_VERTICAL_RETINA = INTERSTITIAL_SIZE_VERTICAL + "@2x";
	private static final String INTERSTITIAL_SIZE_GIRAFFE = "giraffe";
	private static final String INTERSTITIAL_SIZE_GIRAFFE_RETINA = INTERSTITIAL_SIZE_GIRAFFE + "@2x";

	/**
	 * Raw mediaType values recognised by getMediaTypeEnum; matching is exact and case-sensitive.
	 */
	private static final String BANNER_TYPE = "banner";
	private static final String INTERSTITIAL_TYPE = "interstitial";
	
	/**
	 * Pixel width and height for each interstitial size key, shared by all instances and filled
	 * once in the static block. getInterstitialUrl only tries these four keys, so URLs stored
	 * under any other key are never returned; banner keys are not in this table.
	 */
	private static final Map<String, Pair<Integer, Integer>> resolutions = new HashMap<String, Pair<Integer, Integer>>();
	static {
		resolutions.put(INTERSTITIAL_SIZE_VERTICAL, new Pair<Integer, Integer>(320, 460));
		resolutions.put(INTERSTITIAL_SIZE_VERTICAL_RETINA, new Pair<Integer, Integer>(640, 920));
		
		resolutions.put(INTERSTITIAL_SIZE_GIRAFFE, new Pair<Integer, Integer>(320, 548));
		resolutions.put(INTERSTITIAL_SIZE_GIRAFFE_RETINA, new Pair<Integer, Integer>(640, 1096));
	}
	
	
	public Media(ManagedObjectContext managedObjectContext, Uri uri) {
		super(managedObjectContext, uri);
	}

	/**
	 * Declared unique; getByIdentifier filters on it, and it also forms the suffix of this media's
	 * throttling preference key.
	 */
	@CharFieldMarker(dbIndex = true, maxLength = 255, unique = true)
	private String identifier = null;
	public final String getIdentifier() {
		return identifier;
	}
	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String pageUrl = null;
	public final String getPageUrl() {
		return pageUrl;
	}
	public final void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	
	@CharFieldMarker(blank = true, nullable = true, maxLength = 64)
	private String phoneNumber = null;
	public final String getPhoneNumber() {
		return phoneNumber;
	}
	public final void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String title = null;
	public final String getTitle() {
		return title;
	}
	public final void setTitle(String title) {
		this.title = title;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String passUrl = null;
	public final String getPassUrl() {
		return passUrl;
	}
	public final void setPassUrl(String passUrl) {
		this.passUrl = passUrl;
	}
	
	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String sponsorPageIdentifier = null;
	public final String getSponsorPageIdentifier() {
		return sponsorPageIdentifier;
	}
	public final void setSponsorPageIdentifier(String sponsorPageIdentifier) {
		this.sponsorPageIdentifier = sponsorPageIdentifier;
	}

	@DateTimeFieldMarker(blank = true, nullable = true)
	private DateTime lastGivenDate = null;
	public final DateTime getLastGivenDate() {
		return lastGivenDate;
	}
	public final void setLastGivenDate(DateTime lastGivenDate) {
		this.lastGivenDate = lastGivenDate;
	}

	@DateTimeFieldMarker(blank = true, nullable = true)
	private DateTime expirationDate = null;
	public final DateTime getExpirationDate() {
		return expirationDate;
	}
	public final void setExpirationDate(DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	@DoubleFieldMarker(blank = true, nullable = true)
	private Double queryLocationLatitude = null;
	public final Double getQueryLocationLatitude() {
		return queryLocationLatitude;
	}
	public final void setQueryLocationLatitude(Double queryLocationLatitude) {
		this.queryLocationLatitude = queryLocationLatitude;
	}

	@DoubleFieldMarker(blank = true, nullable = true)
	private Double queryLocationLongitude = null;
	public final Double getQueryLocationLongitude() {
		return queryLocationLongitude;
	}
	public final void setQueryLocationLongitude(Double queryLocationLongitude) {
		this.queryLocationLongitude = queryLocationLongitude;
	}

	@DoubleFieldMarker(blank = true, nullable = true)
	private Double routingLocationLatitude = null;
	public final Double getRoutingLocationLatitude() {
		return routingLocationLatitude;
	}
	public final void setRoutingLocationLatitude(Double routingLocationLatitude) {
		this.routingLocationLatitude = routingLocationLatitude;
	}

	@DoubleFieldMarker(blank = true, nullable = true)
	private Double routingLocationLongitude = null;
	public final Double getRoutingLocationLongitude() {
		return routingLocationLongitude;
	}
	public final void setRoutingLocationLongitude(Double routingLocationLongitude) {
		this.routingLocationLongitude = routingLocationLongitude;
	}

	
	@DoubleFieldMarker(blank = true, nullable = true)
	private Double duration = null;
	public final Double getDuration() {
		return duration;
	}
	public final void setDuration(Double duration) {
		this.duration = duration;
	}

	
	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String mediaType = null;
	public static enum MediaTypeEnum {
		UNKNOWN, BANNER, INTERSTITIAL
	}
	public final String getMediaType() {
		return mediaType;
	}
	/**
	 * Any value other than the two known strings, including null or a different case such as
	 * Banner, maps to UNKNOWN.
	 */
	public final MediaTypeEnum getMediaTypeEnum() {
		MediaTypeEnum type = MediaTypeEnum.UNKNOWN;
		if (BANNER_TYPE.equals(mediaType)) {
			type = MediaTypeEnum.BANNER;
		} else if (INTERSTITIAL_TYPE.equals(mediaType)) {
			type = MediaTypeEnum.INTERSTITIAL;
		}
		return type;
	}
	public final void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Minimum gap in seconds between two displays; shouldBePrinted ignores a null or non-positive
	 * value and drops any fraction.
	 */
	@DoubleFieldMarker(blank = true, nullable = true)
	private Double throttlingDuration = null;
	public final Double getThrottlingDuration() {
		return throttlingDuration;
	}
	public final void setThrottlingDuration(Double throttlingDuration) {
		this.throttlingDuration = throttlingDuration;
	}

	/**
	 * Both encoded URL sets are declared up to 2048 characters and are only turned into maps
	 * through UrlsWrapper in the getters below.
	 */
	@CharFieldMarker(blank = true, nullable = true, maxLength = 2048)
	private String interstitialUrlsValue = null;
	public final String getInterstitialUrlsValue() {
		return interstitialUrlsValue;
	}
	public final void setInterstitialUrlsValue(String interstitialUrlsValue) {
		this.interstitialUrlsValue = interstitialUrlsValue;
	}
	
	@CharFieldMarker(blank = true, nullable = true, maxLength = 2048)
	private String bannerUrlsValue = null;
	public final String getBannerUrlsValue() {
		return bannerUrlsValue;
	}
	public final void setBannerUrlsValue(String bannerUrlsValue) {
		this.bannerUrlsValue = bannerUrlsValue;
	}
	
	// Extensions
	public final Map<String, String> getBannerUrls() {
		// A new wrapper is built on every call, so the map follows the current field value; if the
		// map is null, the URL pickers return null.
		return (new UrlsWrapper(bannerUrlsValue)).getUrls();
	}
	
	@SuppressLint("InlinedApi")
	public final String getBannerUrl(Context context) {
		Map<String, String> urls = getBannerUrls();
		if (null != urls) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(dm);
			
			// Density sets the key order: retina screens try 320x50@2x and then fall back to
			// 320x50, while lower densities try only 320x50, so a media with just a retina URL
			// yields null there.
			boolean isRetina;
			// DENSITY_TV (213 dpi) and above counts as retina.
			if (dm.densityDpi >= DisplayMetrics.DENSITY_TV) {
				isRetina = true;
			} else {
				isRetina = false;
			}
			
			String[] preferedKeys;
			if (isRetina) {
				preferedKeys = new String[] {
						BANNER_SIZE_320x50_RETINA
					,	BANNER_SIZE_320x50
				};
			} else {
				preferedKeys = new String[] {
						BANNER_SIZE_320x50
				};
			}
			
			for (String k : preferedKeys) {
				String url = urls.get(k);
				if (null != url) {
					return url;
				}
			}
			
			return null;
		}
		
		return null;
	}
	
	public final Map<String, String> getInterstitialUrls() {
		return (new UrlsWrapper(interstitialUrlsValue)).getUrls();
	}
	
	public final String getInterstitialUrl(final Context context) {
		Map<String, String> urls = getInterstitialUrls();
		if (null != urls) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(dm);
		
			String[] preferedKeys;
			// Collections.sort needs a List, so the key set is copied. The copy is sorted on each
			// call because the order depends on the current display.
			List<String> preferedKeysOrder = new ArrayList<String>(resolutions.keySet());
			// Orders the known resolutions by closeness to the current display size
			class DistanceComparator implements Comparator<String> {
				@Override
				public final int compare(String key1, String key2) {
					Double distance1 = getDistanceFromCurrentDisplay(key1);
					Double distance2 = getDistanceFromCurrentDisplay(key2);
					
					return distance1.compareTo(distance2);
				}
				
				/**
				 * Euclidean distance in pixels between the display and a size. A 720x1280 display
				 * is about 200.6 from giraffe@2x (deltas 80 and 184) and about 368.8 from
				 * vertical@2x (deltas 80 and 360). So the order is giraffe@2x, vertical@2x,
				 * giraffe (834.2), then vertical (912.4).
				 */
				private final double getDistanceFromCurrentDisplay(String key) {
					Pair<Integer, Integer> resolution = resolutions.get(key);
					
					int widthDelta = Math.abs(dm.widthPixels - resolution.first);
					int heightDelta = Math.abs(dm.heightPixels - resolution.second);
					
					return Math.sqrt(Math.pow(widthDelta, 2) + Math.pow(heightDelta, 2));
				}
			}
			
			DistanceComparator comparator = new DistanceComparator();
			// Collections.sort is stable, so sizes at equal distance keep the HashMap key order,
			// which is not defined.
			Collections.sort(preferedKeysOrder, comparator);
			preferedKeys = preferedKeysOrder.toArray(new String[preferedKeysOrder.size()]);
			
			// Walks from the closest size outward and returns the first one this media has a URL
			// for; returns null when none of the four keys has one.
			for (String k : preferedKeys) {
				String url = urls.get(k);
				if (null != url) {
					return url;
				}
			}
			
			return null;
		}
		
		return null;
	}
	
	// HELPERS

	final private String THROTTLING_PREFS_NAME = "com.selvara.promobiandroidagent.print_throttling";
	
	/**
	 * One key per media: identifier abc gives
	 * com.selvara.promobiandroidagent.print_throttling.abc. A null identifier is formatted as the
	 * text null.
	 */
	private String getPrintThrottlingKey() {
		return String.format("%s.%s", THROTTLING_PREFS_NAME, getIdentifier());
	}
	
	/**
	 * Stores the current wall-clock time in milliseconds under this media's key, for
	 * shouldBePrinted to read back.
	 */
	public final void markAsPrinted(Context context) {
		Date now = new Date();
		long ts = now.getTime();
				
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(THROTTLING_PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = prefs.edit();
		// commit writes synchronously, so a shouldBePrinted call right after this sees the new
		// time.
		edit.putLong(getPrintThrottlingKey(), ts).commit();
	}

	public final boolean shouldBePrinted(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(THROTTLING_PREFS_NAME, Context.MODE_PRIVATE);

		// Throttling applies only to a non-null positive duration. The negated comparison also
		// lets NaN through, which then truncates to a zero-second window.
		if (null != throttlingDuration && !(throttlingDuration <= 0d)) {
			Date now = new Date();
			long ts = now.getTime();
			
			// A media that was never marked reads 0 here, so it is due right away.
			long previousPrint = prefs.getLong(getPrintThrottlingKey(), 0);
			// The media is due only once strictly more than the window has passed. With
			// throttlingDuration 30.7, longValue gives 30 and the window is 30000 ms. If it was
			// marked at 1000000, a call at 1030000 returns false and one at 1030001 returns true.
			return !(ts <= (previousPrint + throttlingDuration.longValue() * 1000));
		}
		
		return true;
	}
	
	// Finders
	public final static Media getByIdentifier(ManagedObjectContext moc, String mediaIdentifier) {
		// Returns the first match, or null when no record has this identifier.
		QuerySet qs = moc.getObjects("Media").filter("identifier", mediaIdentifier);
		if (qs.count() > 0) {
			return (Media) qs.result().get(0);
		}
		return null;
	}

}
