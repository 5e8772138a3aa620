/*
 * Turns one decoded resource into a mapped Media record for the ORM layer. Scalar fields are
 * copied from snake_case decoded keys into the Media entity's camelCase properties on a model
 * form. The banner and interstitial URL maps are each serialized to one string, and the routing
 * location pair is split into latitude and longitude. The form is then validated, and its cleaned
 * data is returned keyed by the decoded identifier.
 */
package com.selvara.promobiandroidagent.service.mappers;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.promobiandroidagent.models.UrlsWrapper;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest.forms.ModelForm;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;

import java.util.List;
import java.util.Map;

public final class MediaMapper extends BaseORMMapper {

    @Override
    protected final String getEntityName() {

        return Media.class.getSimpleName();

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
        modelForm.setValueForProperty(decodedResource.getFields().get("banner_url"), "bannerUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("retina_banner_url"), "retinaBannerUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("page_url"), "pageUrl");
        modelForm.setValueForProperty(decodedResource.getFields().get("phone_number"), "phoneNumber");
        modelForm.setValueForProperty(decodedResource.getFields().get("title"), "title");
        modelForm.setValueForProperty(decodedResource.getFields().get("sponsorpage_id"), "sponsorPageIdentifier");
        modelForm.setValueForProperty(decodedResource.getFields().get("duration"), "duration");
        modelForm.setValueForProperty(decodedResource.getFields().get("media_type"), "mediaType");
        modelForm.setValueForProperty(decodedResource.getFields().get("throttling_duration"), "throttlingDuration");

        // The cast is unchecked, so a value that is not a Map fails here with ClassCastException,
        // while a Map holding non-String values passes the cast. The map is handed to UrlsWrapper
        // and stored in the form as its serialized string.
        Map<String, String> bannersUrlsValue = (Map<String, String>) decodedResource.getFields().get("banner_urls");
        String serializedBannerUrls = new UrlsWrapper(bannersUrlsValue).serializeData();
        modelForm.setValueForProperty(serializedBannerUrls, "bannerUrlsValue");

        Map<String, String> interstitialsUrlsValue = (Map<String, String>) decodedResource.getFields().get("interstitial_urls");
        String serializedInterstitialUrls = new UrlsWrapper(interstitialsUrlsValue).serializeData();
        modelForm.setValueForProperty(serializedInterstitialUrls, "interstitialUrlsValue");

        // routing_location is read as a [latitude, longitude] pair: [52.2, 21.0] gives latitude
        // 52.2 and longitude 21.0. A missing field leaves both null, while a list with fewer than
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
        // The result carries only flat fields; no relations are attached.
        mappedResource.setRelations(null);

        return mappedResource;

    }

}
