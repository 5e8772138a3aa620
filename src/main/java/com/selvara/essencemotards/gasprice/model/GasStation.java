/*
 * Declares the gas station entity of the "essence" data model, with address, brand, coordinates, a
 * services string and an update date, plus helpers that query the station's gas prices through the
 * gasPriceSet relation. Coordinates are turned into a cached Location on demand, and the
 * coordinate setters drop that cache. Price lookups filter by the requested gas type and its
 * alternatives from GasTypeEnum, drop prices older than GasPrice.getMaxAgeForGasType days, and
 * order the rest by preference; getGasPrice picks the first of that ordered list.
 */
package com.selvara.essencemotards.gasprice.model;

import android.location.Location;
import android.net.Uri;

import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.Q;
import com.selvara.orm.RelatedManager;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DateFieldMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.models.ManagedObject;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Class to store the gaz station information.
 */
@DataModelMarker(name = "essence")
public class GasStation extends ManagedObject {

    public GasStation(ManagedObjectContext moc, Uri url) {
        super(moc, url);
    }

    // ****************************************************************
    // Object fields
    // ****************************************************************

    @CharFieldMarker(dbIndex = true, maxLength = 255)
    private String identifier = null;

    @CharFieldMarker(maxLength = 100)
    private String city = null;

    @CharFieldMarker(maxLength = 100)
    private String name = null;

    @CharFieldMarker(maxLength = 100)
    private String address = null;

    @CharFieldMarker(maxLength = 100)
    private String brand = null;

    @DoubleFieldMarker
    private Double latitude = null;

    @DoubleFieldMarker
    private Double longitude = null;

    @BooleanFieldMarker
    private final Boolean highway = null;

    /**
     * Derived cache of the coordinates, rebuilt by getLocation after either coordinate setter
     * clears it.
     */
    private Location location = null;

    @CharFieldMarker(maxLength = 255)
    private String services = null;

    @DateFieldMarker
    private Date updateDate = null;

    // ****************************************************************
    // Getters / Setters
    // ****************************************************************

    /**
     * Return the posititon as android location object.
     *
     * @return the location object
     */
    public Location getLocation() {
        // Built only when both coordinates are set; otherwise null is returned and a later call
        // tries again.
        if (this.location == null && this.latitude != null && this.longitude != null) {
            // The provider string is just this class name, marking the Location as derived from
            // stored coordinates.
            this.location = new Location(this.getClass().getName());
            this.location.setLatitude(this.latitude);
            this.location.setLongitude(this.longitude);
        }
        return this.location;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCity() {
        return this.city;
    }

    /**
     * Set the city for the station.
     *
     * @param city
     */
    public void setCity(String city) {
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public final Boolean isOnHighway() {
        // A missing value reads as false.
        return (this.highway == null) ? false : this.highway;
    }

    private final static String GASSTATION_SERVICE_CB = "automate-cb";
    private final static String GASSTATION_SERVICE_24 = "24h24";

    /**
     * Services are matched as substrings anywhere in the text: "24h24,automate-cb" makes both this
     * and isService24By24 true, and a null services string makes both false.
     */
    public final Boolean isServiceCB() {
        return (this.services != null && this.services.indexOf(GASSTATION_SERVICE_CB) != -1) ? true : false;
    }

    public final Boolean isService24By24() {
        return (this.services != null && this.services.indexOf(GASSTATION_SERVICE_24) != -1) ? true : false;
    }

    public final Double getLatitude() {
        return latitude;
    }

    public final void setLatitude(Double latitude) {
        // Clearing the cached Location makes getLocation rebuild it with the new coordinate.
        this.location = null;
        this.latitude = latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final void setLongitude(Double longitude) {
        this.location = null;
        this.longitude = longitude;
    }

    public final String getServices() {
        return this.services;
    }

    public final void setServices(String listOfServices) {
        this.services = listOfServices;
    }

    public final Date getUpdateDate() {
        return this.updateDate;
    }

    public final void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        // Uses the ORM id, not the station identifier field.
        return "GasStation " + this.getId();
    }

    // ****************************************************************
    // Gas prices
    // ****************************************************************

    /**
     * @return List of gas prices available for this gas station.
     */
    public List<GasPrice> getFilteredGasPriceList() {
        // Loads every related price, then keeps only those within the age limit; no gas type
        // filter is applied here.
        RelatedManager relatedManager = this.getRelatedObjects("gasPriceSet");
        List<GasPrice> gasPrices = (List<GasPrice>) relatedManager.all().result();
        return removeObsoleteGasPriceFromList(gasPrices);
    }

    /**
     * Remove Gas price if obsolete.
     *
     * @param gasPrices
     * @return the filtered array.
     */
    public static List<GasPrice> removeObsoleteGasPriceFromList(List<GasPrice> gasPrices) {
        // Returns a new list and leaves the argument unchanged, so callers may sort the result
        // freely.
        List<GasPrice> filteredGasPrices = new ArrayList<GasPrice>(gasPrices.size());

        DateTime now = DateTime.today(TimeZone.getTimeZone("UTC"));

        for (GasPrice gasPrice : gasPrices) {
            // The cutoff is today's UTC midnight minus the max age, recomputed for each price from
            // its own gas type. With the 30-day limit, a call on day D keeps prices updated after
            // midnight of day D-30. Each price needs a non-null update date.
            DateTime someTimeAgo = now.minusDays(GasPrice.getMaxAgeForGasType(gasPrice.getGasTypeEnum()));
            Date date = new Date(someTimeAgo.getMilliseconds(TimeZone.getTimeZone("UTC")));
            // Strictly after: a price stamped exactly at the cutoff is dropped.
            if (gasPrice.getUpdateDate().after(date)) {
                filteredGasPrices.add(gasPrice);
            }
        }
        return filteredGasPrices;
    }

    /**
     * Retrieve the gas prices of this station for the given gas type and its alternative choices
     * (see {@link GasTypeEnum#getAlternativeChoices()}).
     *
     * @param gasType
     * @return The list of gas prices matching the gas type or one of its alternatives.
     */
    public List<GasPrice> getPreferedGasPriceList(GasTypeEnum gasType) {
        // Types without alternatives, such as UNKNOWN, fall back to matching only themselves.
        GasTypeEnum[] prefered = gasType.getAlternativeChoices();
        if (prefered == null) {
            prefered = new GasTypeEnum[]{gasType};
        }

        List<String> typeStringAsList = new ArrayList<String>(prefered.length);
        for (GasTypeEnum item : prefered) {
            typeStringAsList.add(item.toString());
        }

        // The filter matches the stored type text against the enums' string forms; unlike
        // getFilteredGasPriceList, no age check follows.
        Q predicate = new Q("type", "IN", typeStringAsList);
        RelatedManager relatedManager = this.getRelatedObjects("gasPriceSet");

        return (List<GasPrice>) relatedManager.all().filter(predicate).result();
    }

    /**
     * Get the correct GasPrice, depending on user gas type, and alternative gas types.
     *
     * @param gasType the gas type.
     * @return the most relevant {@link GasPrice}, or null if not found.
     */
    public GasPrice getGasPrice(GasTypeEnum gasType) {
        List<? extends ManagedObject> gasPrices = this.getFilteredGasPriceListSortedByPreferedPrices(gasType);
        // Null when no current price matches the type or its alternatives; otherwise the price
        // whose type ranks highest in the preference order.
        return (gasPrices != null && !gasPrices.isEmpty()) ? (GasPrice) gasPrices.get(0) : null;
    }

    /**
     * Retrieve the non-obsolete gas prices for the given gas type and its alternative choices.
     *
     * @param gasType The prefered gas type.
     * @return A list of gas prices, sorted by the order of the alternative choices, the prefered
     * gas type first.
     */
    public List<GasPrice> getFilteredGasPriceListSortedByPreferedPrices(GasTypeEnum gasType) {
        // Sort gas by user gas type. If available.
        GasTypeEnum[] prefered = gasType.getAlternativeChoices();
        // Same single-type fallback as getPreferedGasPriceList.
        if (prefered == null) {
            prefered = new GasTypeEnum[]{gasType};
        }

        // Final so the comparator below can read it; its index order is the preference ranking.
        final List<String> preferedStringTypeAsList = new ArrayList<String>(prefered.length);
        for (GasTypeEnum item : prefered) {
            preferedStringTypeAsList.add(item.toString());
        }

        Q predicate = new Q("type", "IN", preferedStringTypeAsList);
        RelatedManager relatedManager = this.getRelatedObjects("gasPriceSet");

        // The prices matching the prefered types
        List<GasPrice> gasPrices = (List<GasPrice>) relatedManager.all().filter(predicate).result();

        Comparator<GasPrice> comparator = new Comparator<GasPrice>() {
            @Override
            public int compare(GasPrice lhs, GasPrice rhs) {
                String leftGasType = lhs.getType();
                String rightGasType = rhs.getType();

                // Ranks are indexes in the preference list. For SP95 the list is sp95, sp98, e10,
                // so an sp95 price sorts before an e10 one; a type missing from the list sorts
                // ahead of listed ones, and two missing types compare equal.
                Integer pos1 = preferedStringTypeAsList.indexOf(leftGasType);
                Integer pos2 = preferedStringTypeAsList.indexOf(rightGasType);
                int res = 0;
                if (pos1 != -1 || pos2 != -1) {
                    if (pos1 == -1) {
                        res = -1;
                    } else if (pos2 == -1) {
                        res = 1;
                    } else if (pos1 > pos2) {
                        res = 1;
                    } else if (pos2 > pos1) {
                        res = -1;
                    }
                }

                return res;
            }
        };

        // Obsolete prices are removed before sorting; since Collections.sort is stable, prices of
        // the same type keep the order the query returned.
        gasPrices = removeObsoleteGasPriceFromList(gasPrices);
        Collections.sort(gasPrices, comparator);
        return gasPrices;
    }
}
