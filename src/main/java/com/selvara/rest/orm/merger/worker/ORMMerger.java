/*
 * Merges one mapped resource into the ORM store and returns its managed object. It looks the
 * object up in the batch cache set by the stage and falls back to a database lookup by all keys
 * only for resources the stage does not expect in the cache; then it inserts or updates the
 * object. Related resources are merged by calling process recursively, and a relation is rewritten
 * only when its members or target change. setCache must be called before process.
 */
package com.selvara.rest.orm.merger.worker;

import android.content.ContentValues;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.RelatedManager;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.merger.BasicMergerStage;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;
import com.selvara.resourceprocessor.pipeline.stage.Stage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ORMMerger extends BasicStageWorker {
    /**
     * Extras key under which both the stage and this worker read the ManagedObjectContext.
     */
    public final static String EXTRAS_MERGER_MOC = "com.selvara.ORMMerger.EXTRAS_MERGER_MOC";

    /**
     * Set by the stage before each batch and shared with it, so objects inserted here are visible
     * to later items and nested calls.
     */
    private ManagedObjectCache cache = null;

    public ORMMerger(Stage _stage) {
        super();
        setStage(_stage);
    }

    public final void setCache(ManagedObjectCache cache) {
        this.cache = cache;
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        ManagedObject resultMo;
        MappedResource mappedResource = (MappedResource) input;
        if (mappedResource == null) {
            resultMo = null;
        } else {
            ManagedObjectContext moc = (ManagedObjectContext) extras.get(EXTRAS_MERGER_MOC);

            // For a single-key resource this equals the key getCache stored under, e.g.
            // Article:articleId:1.
            String cacheKey = cache.getCacheKeyForMappedResource(mappedResource);
            ManagedObject mo = cache.getManagedObjectForCacheKey(cacheKey);

            BasicMergerStage stage = (BasicMergerStage) getStage();
            boolean expectedInCache = stage.expectedInCache(mappedResource);

            // Resources not expected in the cache are looked up by all their keys; objects found
            // this way are not added to the cache.
            if (mo == null && !expectedInCache) {
                mo = moc.getObjects(mappedResource.getName()).get(mappedResource.getKeys());
            }

            // if we can't find the object in memory, then we insert it;
            if (mo == null) {
                // Create a new ManagedObject with the EntityName and fields
                Entity entity = moc.getDataModel().getEntity(mappedResource.getName());
                ContentValues contentValues = convertFieldsToContentValue(entity, mappedResource);
                mo = moc.insertObject(mappedResource.getName(), contentValues);
                // Caching the new object lets a later occurrence of the same resource in the
                // batch, or in a nested relation, be found instead of inserted twice.
                cache.setManagedObject(mo, cacheKey);
            } else if (mappedResource.getFields() != null) { // otherwise it already exists, we simply update it
                for (Map.Entry<String, Object> entry : mappedResource.getFields().entrySet()) {
                    // Only fields are set on an existing object; its keys are left as stored.
                    mo.setValue(entry.getKey(), entry.getValue());
                }
            }

            // Then, we save related items.
            if (mappedResource.getRelations() != null) {
                for (Map.Entry<String, Object> entry : mappedResource.getRelations().entrySet()) {
                    Object relatedMappedResources = entry.getValue();

                    // If it's a "to many"
                    if (relatedMappedResources instanceof Collection) {
                        boolean hasRelationChanged = false;

                        RelatedManager relatedManager = mo.getRelatedObjects(entry.getKey());
                        // The current members are read before the new ones are merged so the two
                        // lists can be compared.
                        List<ManagedObject> oldRelatedObjects = (List<ManagedObject>) relatedManager.all().result();
                        List<ManagedObject> objectsToAdd = new ArrayList<>(((List) relatedMappedResources).size());
                        for (MappedResource relatedMappedResource : (List<MappedResource>) relatedMappedResources) {
                            // The nested resource is merged first, so it exists and has an id
                            // before it is linked.
                            ManagedObject newRelatedManagedObject = (ManagedObject) process(relatedMappedResource, extras);

                            if (newRelatedManagedObject != null) {
                                objectsToAdd.add(newRelatedManagedObject);
                                if (!oldRelatedObjects.contains(newRelatedManagedObject)) {
                                    hasRelationChanged = true;
                                }
                            }
                        }

                        // A relation counts as changed when a new member is not among the old ones
                        // or the sizes differ; old [A,B] with new [B,A] is kept, while new [A]
                        // shrinks it and replaceAll runs.
                        if (!hasRelationChanged && oldRelatedObjects.size() != objectsToAdd.size()) {
                            hasRelationChanged = true;
                        }

                        if (hasRelationChanged) {
                            relatedManager.replaceAll(objectsToAdd);
                        }
                    }
                    // If it's a "to one"
                    else {
                        Long oldRelatedManagedObjectId = getRelatedManagedObjectId(mo, entry.getKey());

                        // A null nested resource gives a null target, which clears a relation that
                        // had one.
                        ManagedObject newRelatedManagedObject = (ManagedObject) process(relatedMappedResources, extras);
                        Long newRelatedManagedObjectId = newRelatedManagedObject != null ? newRelatedManagedObject.getId() : null;
                        // Null-aware id comparison; the relation is set only when the target id
                        // differs.
                        if (oldRelatedManagedObjectId == null ? newRelatedManagedObjectId != null
                                : !oldRelatedManagedObjectId.equals(newRelatedManagedObjectId)) {
                            mo.setRelatedObject(entry.getKey(), newRelatedManagedObject);
                        }
                    }
                }
            }

            // If object has been updated, save it
            if (mo.hasChanges()) {
                // The write is skipped when hasChanges reports nothing to save.
                mo.save();
            }

            resultMo = mo;
        }
        return resultMo;
    }

    /**
     * Entity.updateContentValues converts each value with its field's toDatabase.
     */
    private ContentValues convertFieldsToContentValue(Entity entity, MappedResource mappedResource) {
        // Count the values to store
        int valuesCount = 0;
        // Unlike the stage's copy, values are passed unconverted here; the count only sets the
        // initial capacity.
        if (mappedResource.getFields() != null) {
            valuesCount += mappedResource.getFields().size();
        }
        if (mappedResource.getKeys() != null) {
            valuesCount += mappedResource.getKeys().size();
        }

        // Update fields
        ContentValues contentValues = new ContentValues(valuesCount);
        if (mappedResource.getFields() != null) {
            for (Map.Entry<String, Object> entry : mappedResource.getFields().entrySet()) {
                Object value = entry.getValue();
                String fieldName = entry.getKey();
                Field field = entity.getFields().get(fieldName);
                entity.updateContentValues(contentValues, value, fieldName, field);
            }
        }

        // Update keys
        if (mappedResource.getKeys() != null) {
            // Keys go into the same row as the fields, so the inserted object carries its
            // identifying values.
            for (Map.Entry<String, Object> entry : mappedResource.getKeys().entrySet()) {
                Object value = entry.getValue();
                String fieldName = entry.getKey();
                Field field = entity.getFields().get(fieldName);
                entity.updateContentValues(contentValues, value, fieldName, field);
            }
        }
        return contentValues;
    }

    private Long getRelatedManagedObjectId(ManagedObject mo, String relation) {
        Long relatedObjectId = null;

        // The relation must exist and be to-one; otherwise a RuntimeException stops the merge of
        // this item.
        Relationship rel = mo.getEntity().getRelationships().get(relation);

        if (rel == null) {
            throw new RuntimeException("Relation " + relation + " doesn't exist for entity " + mo.getEntity().getName());
        }

        if (rel.isToManyRelationship()) {
            throw new RuntimeException("Relation " + relation + " in entity " + mo.getEntity().getName() + " is not a to one relation");
        }

        String refFieldName = rel.getReferenceFieldName();

        // With a reference field the id is read straight from the object; otherwise the related
        // set is queried and the first object's id is used, or null when the set is empty.
        if (refFieldName != null) {
            relatedObjectId = (Long) mo.getValue(refFieldName);
        } else {
            RelatedManager relatedManager = new RelatedManager(mo, rel);
            if (relatedManager.all().count() > 0) {
                relatedObjectId = relatedManager.all().result().get(0).getId();
            }
        }

        return relatedObjectId;
    }
}
