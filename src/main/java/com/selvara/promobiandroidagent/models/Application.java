/*
 * Persisted record of an app in the "promobi" data model, holding a numeric identifier, OS name,
 * bundle identifier and display name, together with a check of whether that bundle is present on
 * the device. The instance check passes its stored bundle identifier to the static helper. The
 * helper treats a package as installed only when the PackageManager can give a launch intent for
 * it.
 */
package com.selvara.promobiandroidagent.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.LongIntegerFieldMarker;
import com.selvara.orm.models.ManagedObject;

@DataModelMarker(name = "promobi")
public class Application extends ManagedObject {
	
	public Application(ManagedObjectContext managedObjectContext, Uri uri) {
		super(managedObjectContext, uri);
	}
	
	@LongIntegerFieldMarker(dbIndex = true, unique = true)
	private Long identifier = null;
	public final Long getIdentifier() {
		return identifier;
	}
	public final void setIdentifier(Long identifier) {
		this.identifier = identifier;
	}

	@CharFieldMarker(maxLength = 255)
	private String os = null;
	public final String getOs() {
		return os;
	}
	public final void setOs(String os) {
		this.os = os;
	}

	@CharFieldMarker(maxLength = 255)
	private String bundleIdentifier = null;
	public final String getBundleIdentifier() {
		return bundleIdentifier;
	}
	public final void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

	@CharFieldMarker(maxLength = 255)
	private String name = null;
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	
	public final boolean isInstalled(Context context) {
		return isApplicationInstalled(context, bundleIdentifier);
	}
	
	public static final boolean isApplicationInstalled(Context context, String bundleIdentifier) {
		try {

			// A package that is installed but has no launcher activity also gives a null intent
			// here, so it is reported as not installed.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(bundleIdentifier);
            if (null == intent) {
            	// Throwing into the catch below sends the missing-intent case to the same false
            	// result as an unknown package.
            	throw new PackageManager.NameNotFoundException();
            }

            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }		
	}

}
