/*
 * Turns one decoded resource into a mapped Application record for the ORM layer. getMappedResource
 * looks up the Application entity through the managed object context passed in extras. It copies
 * the identifier and the name, bundle_id and os fields into a model form under the entity's
 * property names, validates the form, and returns the form's cleaned data keyed by identifier.
 */
package com.selvara.promobiandroidagent.service.mappers;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.models.Application;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import java.util.Map;

public class ApplicationMapper extends BaseORMMapper {

    @Override
    protected final String getEntityName() {

        // The simple class name, "Application", is both the entity looked up in the data model and
        // the name set on the mapped resource.
        return Application.class.getSimpleName();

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
        modelForm.setValueForProperty(decodedResource.getFields().get("name"), "name");
        modelForm.setValueForProperty(decodedResource.getFields().get("bundle_id"), "bundleIdentifier");
        modelForm.setValueForProperty(decodedResource.getFields().get("os"), "os");

        // Validation runs before any MappedResource is built, so invalid input yields only the
        // exception carrying the form's readable messages.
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
