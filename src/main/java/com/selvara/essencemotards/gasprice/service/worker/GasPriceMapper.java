/*
 * Maps one decoded gas price into a MappedResource for the ORM, or into nothing. The raw fields
 * are copied into a ModelForm built from the GasPrice entity, taken from the data model of the
 * parser's ManagedObjectContext; the form validates and cleans them. An invalid form raises
 * MapperStageException. Prices of unknown type, or older than their type's maximum age, are logged
 * and dropped by returning null. Each kept price has its station relation mapped through the base
 * mapper's related-object mapping.
 */
package com.selvara.essencemotards.gasprice.service.worker;

import com.selvara.essencemotards.gasprice.model.GasPrice;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.logutils.Log;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Mapper for {@link GasPrice}
 *
 */
public final class GasPriceMapper extends BaseORMMapper {

    /**
     * Builds a new instance
     *
     */
    public GasPriceMapper() {
        super();
    }

    @Override
    protected final String getEntityName() {
        // The simple class name serves both to look up the entity in the data model and to name
        // the mapped resource.
        return GasPrice.class.getSimpleName();
    }

    @Override
    public final MappedResource getMappedResource(
            DecodedResource decodedResource, Map<String, Object> extras)
            throws MapperStageException {
        // The context must be present in extras under EXTRAS_PARSER_MOC, because the cast and the
        // entity lookup both depend on it.
        ManagedObjectContext mainContext = (ManagedObjectContext) extras
                .get(EXTRAS_PARSER_MOC);
        Entity entity = mainContext.getDataModel().getEntity(getEntityName());
        // We use a model form instance to check datas
        ModelForm gasPriceForm = new ModelForm(null, entity, null, null);
        // Each decoded field is assigned to its model property name, for example gas_type to type
        // and date to updateDate, so the form validates in model terms.
        gasPriceForm.setValueForProperty(decodedResource.getIdentifier(),
                "identifier");
        gasPriceForm.setValueForProperty(decodedResource.getFields().get("price"), "price");
        gasPriceForm.setValueForProperty(decodedResource.getFields().get("gas_type"), "type");
        gasPriceForm.setValueForProperty(decodedResource.getFields().get("validation_count"),
                "validationCount");
        gasPriceForm.setValueForProperty(decodedResource.getFields().get("date"),
                "updateDate");
        MappedResource resource = null;
        if (gasPriceForm.isValid()) {
            // The cleaned type is read as a String and converted to a GasTypeEnum; UNKNOWN gives
            // no maximum age to check, so the price is logged and not mapped.
            GasTypeEnum gastype = GasTypeEnum.fromModelType((String) gasPriceForm.getCleanedData().get("type"));
            if(gastype == GasTypeEnum.UNKNOWN) {
                Log.w(this.getClass().getName(), "unknown price gastype for resource: "
                        + decodedResource.getIdentifier() + " - " + gastype);
            } else {
                // If price is obsolete we don't save it
                DateTime now = DateTime.today(TimeZone.getTimeZone("UTC"));
                // The cutoff is the start of today in UTC minus the type's maximum age in days.
                // With a maximum of 7, a price updated 8 days ago falls before the cutoff and is
                // dropped, while one updated 7 days ago is kept.
                DateTime expiredDate = now.minusDays(GasPrice.getMaxAgeForGasType(gastype));
                Date expired = new Date(expiredDate.getMilliseconds(TimeZone.getTimeZone("UTC")));
                // The cast relies on the form having cleaned updateDate into a Date.
                Date gastypeUpdateDate = (Date) gasPriceForm.getCleanedData().get("updateDate");
                if(gastypeUpdateDate.before(expired)) {
                    Log.w(this.getClass().getName(),
                            "price is obsolete and will not be saved: "
                                    + decodedResource.getIdentifier());
                } else {
                    // The fields go into a new HashMap, so the map handed to the resource is
                    // separate from the form's cleaned data.
                    Map<String, Object> mappedDataFields = new HashMap<String, Object>(
                            gasPriceForm.getCleanedData());
                    Map<String, Object> mappedDataRelations = new HashMap<String, Object>();
                    DecodedResource resourceForRelation = null;
                    String stationValue = null;
                    // The station may arrive as an Integer or String id, or as a nested
                    // DecodedResource; any other type, or no value, leaves the station relation
                    // out.
                    Object stationData = decodedResource.getFields().get("station");
                    if (stationData != null) {
                        if (stationData instanceof Integer) {
                            stationValue = stationData.toString();
                        } else if (stationData instanceof String) {
                            stationValue = (String) stationData;
                        } else if (stationData instanceof DecodedResource) {
                            resourceForRelation = (DecodedResource) stationData;
                        }
                    }
                    // A bare id is wrapped in a DecodedResource with model essence.station and no
                    // fields, the shape GasStationMapper turns into a key-only resource.
                    if (resourceForRelation == null && stationValue != null) {
                        resourceForRelation = new DecodedResource();
                        resourceForRelation.setIdentifier(stationValue);
                        resourceForRelation.setModelName("essence.station");
                        resourceForRelation.setFields(null);

                    }
                    if (resourceForRelation != null) {
                        mappedDataRelations.put("station", getMappedResourceForRelatedObject(
                                resourceForRelation, extras));
                    }
                    // A resource is built only for a price that is kept; on the logged branches
                    // resource stays null, and null is returned.
                    resource = new MappedResource();
                    resource.setKey("identifier", decodedResource.getIdentifier());
                    resource.setName(getEntityName());
                    resource.setFields(mappedDataFields);
                    resource.setRelations(mappedDataRelations);
                }
            }
        } else {
            // The form's validation exceptions become the exception message when present;
            // otherwise a generic message is used.
            if (gasPriceForm.getValidationExceptions() != null) {

                throw new MapperStageException(gasPriceForm
                        .getValidationExceptions().toString());
            } else {
                throw new MapperStageException("Invalid form");
            }
        }
        return resource;
    }
}
