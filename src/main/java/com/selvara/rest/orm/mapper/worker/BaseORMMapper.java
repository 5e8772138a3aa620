/*
 * Subclasses name the entity they fill and turn a DecodedResource into a MappedResource. process
 * is the pipeline entry point and only casts its input before delegating. For nested objects a
 * subclass calls getMappedResourceForRelatedObject, which sends the related resource back through
 * the owning stage, where the mapper for that resource is chosen.
 */
package com.selvara.rest.orm.mapper.worker;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.mapper.MapperStage;
import com.selvara.resourceprocessor.mapper.MapperStageException;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

/**
 * Base of the mappers of decoded resources to ORM entities. A related resource is handed to the
 * MapperStage they are registered in.
 */
public abstract class BaseORMMapper extends BasicStageWorker {

    /**
     * Extras key of the ManagedObjectContext whose data model the mappers read.
     */
    public static final String EXTRAS_PARSER_MOC = "com.selvara.BaseORMMapper.EXTRAS_PARSER_MOC";

    public BaseORMMapper() {
        super();
    }

    protected abstract String getEntityName();

    public abstract MappedResource getMappedResource(DecodedResource decodedResource, Map<String, Object> extras)
            throws MapperStageException;

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        // Any input other than a DecodedResource fails here with a ClassCastException.
        return getMappedResource((DecodedResource) input, extras);
    }

    /**
     * The related resource as the stage maps it; null, logged, when no mapper is registered for its
     * model or the mapper fails on it.
     */
    protected MappedResource getMappedResourceForRelatedObject(DecodedResource relatedResource, Map<String, Object> extras) {
        // The stage set on this worker must be a MapperStage. If none was set, getStage returns
        // null and the call fails.
        return (MappedResource) ((MapperStage) getStage()).processItem(relatedResource, extras);
    }
}
