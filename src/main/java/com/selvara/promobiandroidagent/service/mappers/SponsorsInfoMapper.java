/*
 * Turns one decoded resource into a mapped SponsorsInfo record for the ORM layer. The identifier,
 * zone_id, city and count are copied into a model form for the SponsorsInfo entity. zoneIdentifier
 * is then set a second time with zone_id converted to text. The form is validated, and its cleaned
 * data is returned keyed by the decoded identifier.
 */
package com.selvara.promobiandroidagent.service.mappers;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.models.SponsorsInfo;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import java.util.Map;

public final class SponsorsInfoMapper extends BaseORMMapper {

    @Override
    protected final String getEntityName() {

        return SponsorsInfo.class.getSimpleName();

    }

    @Override
    public final MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> extras)
            throws MapperStageException {

        // extras must hold the context under EXTRAS_PARSER_MOC; without it moc is null and the
        // next line throws NullPointerException.
        ManagedObjectContext moc = (ManagedObjectContext) extras.get(BaseORMMapper.EXTRAS_PARSER_MOC);
        Entity entity = moc.getDataModel().getEntity(this.getEntityName());

        ModelForm modelForm = new ModelForm(null, entity);

        modelForm.setValueForProperty(decodedResource.getIdentifier(), "identifier");
        // zone_id is passed here in its raw form and is set again below after conversion.
        modelForm.setValueForProperty(decodedResource.getFields().get("zone_id"), "zoneIdentifier");
        modelForm.setValueForProperty(decodedResource.getFields().get("city"), "city");
        modelForm.setValueForProperty(decodedResource.getFields().get("count"), "count");
        // The zone id may arrive as a non-string value; store it as a string
        Object zoneAsObject = decodedResource.getFields().get("zone_id");
        String zone = null;
        // A null zone_id stays null, a String passes through unchanged, and any other value goes
        // through String.valueOf, so the number 12 becomes "12".
        if(zoneAsObject != null) {
            if(zoneAsObject instanceof String) {

                zone = ((String) zoneAsObject);

            } else {

                zone = String.valueOf(zoneAsObject);

            }
        }
        // This is the last value given for zoneIdentifier before validation, following the raw one
        // set earlier.
        modelForm.setValueForProperty(zone, "zoneIdentifier");

        // Validation runs before any MappedResource is built, so invalid input yields only the
        // exception with the form's readable messages.
        if(!modelForm.isValid()) {

            throw new MapperStageException(modelForm.getReadableValidationExceptions());

        }

        MappedResource mappedResource = new MappedResource();
        mappedResource.setKey("identifier", decodedResource.getIdentifier());
        mappedResource.setName(getEntityName());
        mappedResource.setFields(modelForm.getCleanedData());
        mappedResource.setRelations(null);

        return mappedResource;


    }

}
