/*
 * Turns one decoded resource into a mapped Sponsor record for the ORM layer. Around twenty scalar
 * fields, such as contact, offer, address, content-type and style values, are copied from
 * snake_case decoded keys into the Sponsor entity's camelCase properties on a model form. The
 * routing location pair is split into latitude and longitude. The form is then validated, and its
 * cleaned data is returned keyed by the decoded identifier.
 */
package com.selvara.promobiandroidagent.service.mappers;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.models.Sponsor;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import java.util.List;
import java.util.Map;

public final class SponsorMapper extends BaseORMMapper {

    @Override
    protected final String getEntityName() {

        // The simple class name, "Sponsor", is both the entity looked up in the data model and the
        // name set on the mapped resource.
        return Sponsor.class.getSimpleName();

    }

    @Override
    public final MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> extras)
            throws MapperStageException {

        // extras must hold the context under EXTRAS_PARSER_MOC; without it moc is null and the
        // next line throws NullPointerException.
        ManagedObjectContext moc = (ManagedObjectContext) extras.get(BaseORMMapper.EXTRAS_PARSER_MOC);
        Entity entity = moc.getDataModel().getEntity(this.getEntityName());

        ModelForm modelForm = new ModelForm(null, entity);

        // Each decoded key is passed as it arrives, with no conversion here. Whether a missing or
        // mistyped value is accepted is left to the form's validation below.
        modelForm.setValueForProperty(decodedResource.getIdentifier(), "identifier");
        modelForm.setValueForProperty(decodedResource.getFields().get("phone_number"), "phoneNumber");
        modelForm.setValueForProperty(decodedResource.getFields().get("city"), "city");
        modelForm.setValueForProperty(decodedResource.getFields().get("offer_description"), "offerDescription");
        modelForm.setValueForProperty(decodedResource.getFields().get("description"), "description");
        modelForm.setValueForProperty(decodedResource.getFields().get("banner_url"), "bannerUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("description_content_type"), "descriptionContentType");
        modelForm.setValueForProperty(decodedResource.getFields().get("address_content_type"), "addressContentType");
        modelForm.setValueForProperty(decodedResource.getFields().get("business_type_name"), "businessTypeName");
        modelForm.setValueForProperty(decodedResource.getFields().get("business_type_image_url"), "businessTypeImageUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("offer_title"), "offerTitle");
        modelForm.setValueForProperty(decodedResource.getFields().get("district"), "district");
        modelForm.setValueForProperty(decodedResource.getFields().get("address"), "address");
        modelForm.setValueForProperty(decodedResource.getFields().get("website_title"), "websiteTitle");
        modelForm.setValueForProperty(decodedResource.getFields().get("offer_description_content_type"), "offerDescriptionContentType");
        modelForm.setValueForProperty(decodedResource.getFields().get("retina_banner_url"), "retinaBannerUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("page_url"), "pageUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("name"), "name");
        modelForm.setValueForProperty(decodedResource.getFields().get("pass_url"), "passUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("style"), "style");

        // routing_location is read as a [latitude, longitude] pair: [48.85, 2.35] gives latitude
        // 48.85 and longitude 2.35. A missing field leaves both null, while a list with fewer than
        // two entries makes get(1) throw IndexOutOfBoundsException.
        List<Double> routingLocation = (List<Double>) decodedResource.getFields().get("routing_location");
        Double routingLocationLatitude = routingLocation != null ? routingLocation.get(0) : null;
        Double routingLocationLongitude = routingLocation != null ? routingLocation.get(1) : null;

        modelForm.setValueForProperty(routingLocationLatitude, "routingLocationLatitude");
        modelForm.setValueForProperty(routingLocationLongitude, "routingLocationLongitude");

        // Validation runs before any MappedResource is built, so invalid input yields only the
        // exception with the form's readable messages.
        if(!modelForm.isValid()) {

            throw new MapperStageException(modelForm.getReadableValidationExceptions());

        }

        MappedResource mappedResource = new MappedResource();
        // The key uses the raw decoded identifier rather than the form's cleaned value.
        mappedResource.setKey("identifier", decodedResource.getIdentifier());
        mappedResource.setName(getEntityName());
        mappedResource.setFields(modelForm.getCleanedData());
        mappedResource.setRelations(null);

        return mappedResource;

    }

}
