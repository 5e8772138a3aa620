/*
 * Maps one decoded gas station into a MappedResource for the ORM. A resource with no fields
 * becomes a reference keyed only by identifier, with null fields and relations. Otherwise the
 * fields are validated through a ModelForm for the GasStation entity, with services and
 * gasprice_set excluded from the form. The cleaned data gains services as text, and updateDate is
 * set to today. Each gasprice_set entry is mapped through the base mapper's related-object mapping
 * into the gasPriceSet relation.
 */
package com.selvara.essencemotards.gasprice.service.worker;

import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.logutils.Log;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Mapper for {@link GasStation}
 * 
 */
public final class GasStationMapper extends BaseORMMapper {

    /**
     * Builds a new instance
     * 
     */
    public GasStationMapper() {
        super();
    }

    @Override
    protected final String getEntityName() {
        return GasStation.class.getSimpleName();
    }

    @Override
    public final MappedResource getMappedResource(
            DecodedResource decodedResource, Map<String, Object> extras)
            throws MapperStageException {
        MappedResource resource = new MappedResource();
        // The key and name are set before the field check, so even a reference-only resource
        // identifies its row.
        resource.setKey("identifier", decodedResource.getIdentifier());
        resource.setName(getEntityName());
        // Null or empty fields is the shape GasPriceMapper builds for a station given only by its
        // id.
        if(decodedResource.getFields() == null || decodedResource.getFields().size() == 0) {
            resource.setFields(null);
            resource.setRelations(null);
        } else {
            ManagedObjectContext mainContext = (ManagedObjectContext) extras
                    .get(EXTRAS_PARSER_MOC);
            Entity entity = mainContext.getDataModel().getEntity(getEntityName());
            // We use a model form instance to check datas
            String[] excludedFields = {"services", "gasprice_set"};
            ModelForm gasStationForm = new ModelForm(null, entity, null, excludedFields);
            gasStationForm.setValueForProperty(
                    decodedResource.getIdentifier(), "identifier");
            gasStationForm.setValueForProperty(
                    decodedResource.getFields().get("city"), "city");
            gasStationForm.setValueForProperty(
                    decodedResource.getFields().get("name"), "name");
            gasStationForm.setValueForProperty(
                    decodedResource.getFields().get("address"), "address");
            gasStationForm.setValueForProperty(
                    decodedResource.getFields().get("brand"), "brand");
            gasStationForm.setValueForProperty(
                    decodedResource.getFields().get("highway"), "highway");
            // In this branch, updateDate is today's date in UTC formatted as yyyy-MM-dd, not a
            // value taken from the decoded data.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            DateTime now = DateTime.today(TimeZone.getTimeZone("UTC"));
            gasStationForm.setValueForProperty(sdf.format(now.getMilliseconds(TimeZone.getTimeZone("UTC"))),
                    "updateDate");
            // The location field must be a map with a type entry; a missing location or a missing
            // type fails with a NullPointerException.
            Map<String, Object> locationData = (Map<String, Object>) decodedResource.getFields().get(
                    "location");
            String locationType = (String) locationData.get("type");
            // Only a point location sets coordinates, which are read in longitude, latitude order,
            // so [2.35, 48.85] gives longitude 2.35 and latitude 48.85. Other location types leave
            // both unset for the form to judge.
            if (locationType.equalsIgnoreCase("point")) {
                List<String> coordinates = (List<String>) locationData
                        .get("coordinates");
                gasStationForm.setValueForProperty(coordinates.get(0), "longitude");
                gasStationForm.setValueForProperty(coordinates.get(1), "latitude");
            }
            if (gasStationForm.isValid()) {
                Map<String, Object> mappedDataFields = gasStationForm
                        .getCleanedData();
                List<String> services =
                        (List<String>) decodedResource.getFields().get("services");
                // Services are stored as the list's toString text, for example [a, b]; a missing
                // services field throws NullPointerException here.
                mappedDataFields.put("services", services.toString());
                Map<String, Object> mappedDataRelations = new HashMap<String, Object>();
                List<?> gasPriceSet = (List<?>) decodedResource
                        .getFields().get("gasprice_set");
                // When gasprice_set is missing, the gasPriceSet relation is left out rather than
                // set to an empty list.
                if (gasPriceSet != null) {
                    List<MappedResource> priceList = new ArrayList<MappedResource>(
                            gasPriceSet.size());
                    for (Object aGasPrice : gasPriceSet) {
                        MappedResource aMappedResourceForGasPrice = null;
                        // A nested price is mapped in full, while a String entry is wrapped as a
                        // field-less essence.gasprice reference.
                        if (aGasPrice instanceof DecodedResource) {
                            aMappedResourceForGasPrice = getMappedResourceForRelatedObject(
                                    (DecodedResource) aGasPrice, extras);
                        } else if (aGasPrice instanceof String) {
                            DecodedResource resourceForRel = new DecodedResource();
                            resourceForRel
                                    .setIdentifier((String) aGasPrice);
                            resourceForRel.setModelName("essence.gasprice");
                            resourceForRel.setFields(null);
                            aMappedResourceForGasPrice = getMappedResourceForRelatedObject(
                                    resourceForRel, extras);
                        }
                        // Entries of any other type, or entries whose related mapping returns
                        // null, are logged at debug level and left out of the list.
                        if (aMappedResourceForGasPrice != null) {
                            priceList.add(aMappedResourceForGasPrice);
                        } else {
                            Log.d(this.getClass().getName(),
                                    "Failed to map resource: " + aGasPrice);
                        }
                    }
                    mappedDataRelations.put("gasPriceSet", priceList);
                }
                resource.setFields(mappedDataFields);
                resource.setRelations(mappedDataRelations);
            } else {
                // The form's validation exceptions become the exception message when present;
                // otherwise a generic message is used.
                if (gasStationForm.getValidationExceptions() != null) {

                    throw new MapperStageException(gasStationForm
                            .getValidationExceptions().toString());
                } else {
                    throw new MapperStageException("Invalid form");
                }
            }
        }
        return resource;
    }
}
