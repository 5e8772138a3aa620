/*
 * Persistent record in the ORM data model named "promobi" holding a sponsor identifier, zone
 * identifier, city and integer count, each stored through an annotated field. Instances are bound
 * to a ManagedObjectContext and Uri handed to the superclass, and the accessors only read and
 * write the fields.
 */
package com.selvara.promobiandroidagent.models;

import android.net.Uri;

import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;
import com.selvara.orm.models.ManagedObject;

@DataModelMarker(name = "promobi")
public class SponsorsInfo extends ManagedObject {

    /**
     * Declared unique and indexed in the field annotation, so the identifier is the key that tells
     * records apart.
     */
    @CharFieldMarker(maxLength = 255, dbIndex = true, unique = true)
    private String identifier = null;

    @CharFieldMarker(maxLength = 255)
    private String zoneIdentifier = null;

    @CharFieldMarker(maxLength = 255)
    private String city = null;

    /**
     * Starts at 0 rather than null, so a new record reads 0 until a count is set.
     */
    @IntegerFieldMarker
    private Integer count = 0;

    public SponsorsInfo(ManagedObjectContext context, Uri uri) {
        super(context, uri);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getZoneIdentifier() {
        return zoneIdentifier;
    }

    public void setZoneIdentifier(String zoneIdentifier) {
        this.zoneIdentifier = zoneIdentifier;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public final void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

}
