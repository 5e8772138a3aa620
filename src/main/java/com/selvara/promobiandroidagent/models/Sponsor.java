/*
 * Persisted sponsor record in the "promobi" data model, holding name, contact, address and
 * location fields, offer and description texts with their content types, and banner, page and pass
 * URLs. Unlike Media, it keeps its banner URLs in two separate fields. getBannerUrl(Context)
 * gathers these into a size-keyed map before choosing one by screen density. A static finder loads
 * a sponsor by its identifier.
 */
package com.selvara.promobiandroidagent.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.models.ManagedObject;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
@DataModelMarker(name = "promobi")
public class Sponsor extends ManagedObject {
	
	/**
	 * Map keys for the two banner fields inside getBannerUrl(Context); the retina key is
	 * 320x50@2x.
	 */
	private static final String BANNER_SIZE_320x50 = "320x50";
	private static final String BANNER_SIZE_320x50_RETINA = BANNER_SIZE_320x50 + "@2x";

	public Sponsor(ManagedObjectContext managedObjectContext, Uri uri) {
		super(managedObjectContext, uri);
	}

	/**
	 * Declared unique and indexed; getByIdentifier filters on it.
	 */
	@CharFieldMarker(dbIndex = true, maxLength = 255, unique = true)
	private String identifier = null;
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Declared up to 64 characters, shorter than the 255 used by most text fields here.
	 */
	@CharFieldMarker(blank = true, nullable = true, maxLength = 64)
	private String phoneNumber = null;
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String city = null;
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * offerDescription and description are the two long texts, each declared up to 1024
	 * characters.
	 */
	@CharFieldMarker(blank = true, nullable = true, maxLength = 1024)
	private String offerDescription = null;
	public String getOfferDescription() {
		return offerDescription;
	}
	public void setOfferDescription(String offerDescription) {
		this.offerDescription = offerDescription;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 1024)
	private String description = null;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Plain 320x50 banner URL. The no-argument getter returns it as stored, while the Context
	 * overload may prefer retinaBannerUrl.
	 */
	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String bannerUrl = null;
	public String getBannerUrl() {
		return bannerUrl;
	}
	/**
	 * Chooses between retinaBannerUrl and bannerUrl for the current screen, and returns null if
	 * every key tried for that density is null.
	 */
	@SuppressLint("InlinedApi")
	public final String getBannerUrl(Context context) {

		// Both fields are put in even when null; the loop below treats a null entry as missing.
		Map<String, String> urls = new HashMap<String, String>();
		urls.put(BANNER_SIZE_320x50_RETINA, retinaBannerUrl);
		urls.put(BANNER_SIZE_320x50, bannerUrl);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		
		// From DENSITY_TV up, retinaBannerUrl is tried first with bannerUrl as the fallback. Below
		// that, only bannerUrl is tried, so a sponsor with only a retina URL gets null there.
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
		
		// Returns the first non-null URL in preference order.
		for (String k : preferedKeys) {
			String url = urls.get(k);
			if (null != url) {
				return url;
			}
		}
		
		return null;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	/**
	 * Double-resolution banner URL, which getBannerUrl(Context) picks over bannerUrl on
	 * high-density screens.
	 */
	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String retinaBannerUrl = null;
	public String getRetinaBannerUrl() {
		return retinaBannerUrl;
	}
	public void setRetinaBannerUrl(String retinaBannerUrl) {
		this.retinaBannerUrl = retinaBannerUrl;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String businessTypeName = null;
	public String getBusinessTypeName() {
		return businessTypeName;
	}
	
	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String businessTypeImageUrl = null;
	public String getBusinessTypeImageUrl() {
		return businessTypeImageUrl;
	}
	public void setBusinessTypeImageUrl(String businessTypeImageUrl) {
		this.businessTypeImageUrl = businessTypeImageUrl;
	}
	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String descriptionContentType = null;
	public String getDescriptionContentType() {
		return descriptionContentType;
	}
	public void setDescriptionContentType(String descriptionContentType) {
		this.descriptionContentType = descriptionContentType;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String addressContentType = null;
	public String getAddressContentType() {
		return addressContentType;
	}
	public void setAddressContentType(String addressContentType) {
		this.addressContentType = addressContentType;
	}

	/**
	 * Like identifier, name is declared without blank or nullable, unlike the other text fields of
	 * this class.
	 */
	@CharFieldMarker(maxLength = 255)
	private String name = null;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String passUrl = null;
	public String getPassUrl() {
		return passUrl;
	}
	public void setPassUrl(String passUrl) {
		this.passUrl = passUrl;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String offerTitle = null;
	public String getOfferTitle() {
		return offerTitle;
	}
	public void setOfferTitle(String offerTitle) {
		this.offerTitle = offerTitle;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String district = null;
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}

	@DoubleFieldMarker(blank = true, nullable = true)
	private Double routingLocationLatitude = null;
	public Double getRoutingLocationLatitude() {
		return routingLocationLatitude;
	}
	public void setRoutingLocationLatitude(Double routingLocationLatitude) {
		this.routingLocationLatitude = routingLocationLatitude;
	}
	
	@DoubleFieldMarker(blank = true, nullable = true)
	private Double routingLocationLongitude = null;
	public Double getRoutingLocationLongitude() {
		return routingLocationLongitude;
	}
	public void setRoutingLocationLongitude(Double routingLocationLongitude) {
		this.routingLocationLongitude = routingLocationLongitude;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String address = null;
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String websiteTitle = null;
	public String getWebsiteTitle() {
		return websiteTitle;
	}
	public void setWebsiteTitle(String websiteTitle) {
		this.websiteTitle = websiteTitle;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String offerDescriptionContentType = null;
	public String getOfferDescriptionContentType() {
		return offerDescriptionContentType;
	}
	public void setOfferDescriptionContentType(String offerDescriptionContentType) {
		this.offerDescriptionContentType = offerDescriptionContentType;
	}

	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String pageUrl = null;
	public String getPageUrl() {
		return pageUrl;
	}
	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	
	@CharFieldMarker(blank = true, nullable = true, maxLength = 255)
	private String style = null;
	public final String getStyle() {
		return style;
	}
	public final void setStyle(String style) {
		this.style = style;
	}
	
	// Finders
	
	public final static Sponsor getByIdentifier(ManagedObjectContext moc, String sponsorIdentifier) {
		// Filters the Sponsor objects by identifier and returns the first hit, or null when none
		// matches.
		QuerySet qs = moc.getObjects("Sponsor").filter("identifier", sponsorIdentifier);
		if (qs.count() > 0) {
			return (Sponsor) qs.result().get(0);
		}
		return null;
	}

}
