/*
 * Declares the gas price entity of the "essence" data model: each annotated field maps to a stored
 * column, and stationId links a price to its GasStation through the relation named "station". The
 * free-text type column is mapped to GasTypeEnum on demand, and a static maximum age decides which
 * prices GasStation treats as current.
 */
package com.selvara.essencemotards.gasprice.model;

import android.net.Uri;

import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DateFieldMarker;
import com.selvara.orm.annotation.DecimalFieldMarker;
import com.selvara.orm.annotation.ForeignKeyFieldMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;
import com.selvara.orm.models.ManagedObject;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The gaz price object.
 */
@DataModelMarker(name = "essence")
public class GasPrice extends ManagedObject {

    public GasPrice(ManagedObjectContext moc, Uri url) {
        super(moc, url);
    }

    // ****************************************************************
    // Object fields
    // ****************************************************************

    @CharFieldMarker(dbIndex = true, maxLength = 255)
    private String identifier = null;

    /**
     * Nullable, so a price can exist without a station.
     */
    @ForeignKeyFieldMarker(nullable = true, relatedEntityName = "GasStation", relationName = "station")
    private Long stationId = null;

    @DecimalFieldMarker(nullable = true)
    private BigDecimal price = null;

    /**
     * Holds the textual gas type, in the form GasTypeEnum prints; getGasTypeEnum maps it back.
     */
    @CharFieldMarker(maxLength = 100, nullable = true)
    private String type = null;

    @DateFieldMarker(nullable = true)
    private Date updateDate = null;

    @IntegerFieldMarker(blank = true, nullable = true)
    private Integer validationCount = null;

    // ****************************************************************
    // Getters / Setters
    // ****************************************************************

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Long getStationId() {
        return stationId;
    }

    public void setStationId(Long stationId) {
        this.stationId = stationId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getType() {
        return this.type;
    }

    public GasTypeEnum getGasTypeEnum() {
        // Matching is case-insensitive against each enum constant's text; a value that matches
        // none gives UNKNOWN.
        return GasTypeEnum.fromModelType(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date date) {
        this.updateDate = date;
    }

    public Integer getValidationCount() {
        return validationCount;
    }

    public void setValidationCount(Integer validationCount) {
        this.validationCount = validationCount;
    }

    @Override
    public String toString() {
        return "GasPrice " + identifier + " for station " + stationId;
    }

    /**
     * Get the max age (in days) for a price we would like to display.
     *
     * @param type
     * @return The max age (in days) depending on the Gas type.
     */
    public static int getMaxAgeForGasType(GasTypeEnum type) {
        // Every gas type gets the same 30-day limit; the argument does not change the result.
        // GasStation subtracts this from today's UTC midnight, so a price dated after midnight 30
        // days ago counts as current.
        return 30;
    }

}
