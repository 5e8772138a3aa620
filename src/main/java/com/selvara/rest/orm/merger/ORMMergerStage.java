/*
 * Merges a batch of mapped resources into the ORM store in two passes. process resets the
 * per-batch state, then getCache walks every resource and its nested relations, recording key
 * values per entity and keeping the resources that carry fields. For each entity it queries
 * existing rows by one key name, caches them, and bulk inserts what is left. The ORMMerger worker
 * then merges each non-null item against that cache, so single-key resources are found there
 * without further queries. The context from the extras is kept in a field because getCache and
 * bulkInsertItems both read it.
 */
package com.selvara.rest.orm.merger;

import android.content.ContentValues;

import com.selvara.logutils.Log;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.Q;
import com.selvara.orm.fields.Field;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.mapper.MappedResource;
import com.selvara.resourceprocessor.merger.BasicMergerStage;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest.orm.merger.worker.ManagedObjectCache;
import com.selvara.rest.orm.merger.worker.ORMMerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stage that preloads one ManagedObjectCache for each whole input batch, then lets its
 * ORMMerger worker merge each item against that cache. It bulk inserts new rows where it can.
 */
public class ORMMergerStage extends BasicMergerStage {
    /**
     * Context taken from the last call's extras; every query and insert made by getCache and
     * bulkInsertItems goes through it.
     */
    private ManagedObjectContext moc = null;
    /**
     * Cache built by getCache for the current batch and handed to the worker; null means it has
     * not been built yet.
     */
    private ManagedObjectCache cache = null;
    /**
     * Resources that carry fields, grouped by entity name, collected while walking a batch so
     * bulkInsertItems can find the full data for a key value; stays null when no resource in the
     * batch has fields.
     */
    private Map<String, Set<MappedResource>> flattenMapOfMappedResource = null;

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        Collection<MappedResource> inputCollection;

        // The context is read from the extras on every call and compared by identity with the one
        // held from the previous call.
        ManagedObjectContext _moc = (ManagedObjectContext) extras.get(ORMMerger.EXTRAS_MERGER_MOC);

        // Check if Moc changed, if yes, clear cache
        if (moc != _moc) {
            cache = null;
            flattenMapOfMappedResource = null;
            moc = _moc;
        }

        // Check if the input is a Collection or not, if not, convert it to Collection
        if (input instanceof Collection) {
            //noinspection unchecked
            inputCollection = (Collection<MappedResource>) input;
        } else {
            // A single resource is wrapped in a one-item list so the cache build and the merge
            // loop treat both input shapes the same way.
            inputCollection = new ArrayList<>();
            inputCollection.add((MappedResource) input);
        }

        // check if the cache exists or not
        ORMMerger ormMergerWorker = (ORMMerger) mergerWorker;
        // The cache is built anew for each batch, so every batch's single-key resources are
        // preloaded and its new ones bulk inserted.
        cache = null;
        flattenMapOfMappedResource = null;
        // The cache must be on the worker before any item is merged, since the worker reads it for
        // every lookup and insert.
        ormMergerWorker.setCache(getCache(inputCollection));

        // Launch ORMMerger worker to process each items of the inputCollection
        List<Object> outputCollection = new ArrayList<>();
        // Items are merged in input order and null items are skipped, so the output list can be
        // shorter than the input.
        for (Object item : inputCollection) {
            if (item != null) {
                outputCollection.add(ormMergerWorker.process(item, extras));
            }
        }
        // The result is always a list, even when the input was a single resource.
        return outputCollection;
    }

    /**
     * Walks one resource and then, recursively, every related resource, whether a relation holds a
     * collection or a single resource, so keys of nested entities are preloaded too.
     */
    private void processMappedResource(MappedResource mappedResource,
                                       Map<String, Map<String, List<Object>>> resourceKeysByEntityName) {
        if (mappedResource != null) {
            // keep that mappedResource in memory if it needs to be inserted in bulk (not in cache/database)
            addToFlattenMapOfResource(mappedResource);

            // Put keys of the mappedResource into the resourceKeysByEntityName array
            // Ex: mappedResource: Article/Bricolage/ (keys "articleId" = 1)
            //     resourceKeysByEntityName will be {Article=>{articleId=>[1,...]}, ...}
            Map<String, List<Object>> resourceKeys = resourceKeysByEntityName.get(mappedResource.getName());
            if (resourceKeys == null) {
                resourceKeys = new HashMap<>();
                resourceKeysByEntityName.put(mappedResource.getName(), resourceKeys);
            }
            for (Map.Entry<String, Object> entry : mappedResource.getKeys().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                // Put value into its related array
                List<Object> values = resourceKeys.get(key);
                if (values == null) {
                    values = new ArrayList<>();
                    resourceKeys.put(key, values);
                }
                //noinspection SuspiciousMethodCalls
                if (!values.contains(value)) {
                    values.add(value);
                }
            }

            // Get relatedMappedResources for those mappedRessource too
            if (mappedResource.getRelations() != null) {
                for (Map.Entry<String, Object> entry : mappedResource.getRelations().entrySet()) {
                    Object relatedMappedResources = entry.getValue();
                    if (relatedMappedResources instanceof Collection) {
                        // Each element of a to-many relation goes through the same walk as a
                        // top-level resource.
                        for (MappedResource relatedMappedResource : (Collection<MappedResource>) relatedMappedResources) {
                            processMappedResource(relatedMappedResource, resourceKeysByEntityName);
                        }
                    } else {
                        processMappedResource((MappedResource) relatedMappedResources, resourceKeysByEntityName);
                    }
                }
            }
        } else {
            // A null nested resource is logged and skipped; getCache already skips null top-level
            // items before calling here.
            Log.w(getClass().getName(), "Attempting to process a null MappedResource");
        }
    }

    /**
     * A resource with no fields is not kept, so bulkInsertItems finds nothing for its key value
     * and logs it instead of inserting. Each entity's resources go into a HashSet, so equal
     * resources are stored once.
     */
    private void addToFlattenMapOfResource(MappedResource mappedResource) {
        boolean hasSomeFields = (mappedResource.getFields() != null && !mappedResource.getFields().isEmpty());
        if (hasSomeFields) {
            if (flattenMapOfMappedResource == null) {
                flattenMapOfMappedResource = new HashMap<>();
            }
            Set<MappedResource> setOfMappedResources = flattenMapOfMappedResource.get(mappedResource.getName());
            if (setOfMappedResources == null) {
                setOfMappedResources = new HashSet<>();
                flattenMapOfMappedResource.put(mappedResource.getName(), setOfMappedResources);
            }
            setOfMappedResources.add(mappedResource);
        }
    }

    /**
     * Builds the cache when none is built, which process makes so for each batch. Per entity, only
     * the first key name in map iteration order is queried; other key names of that entity are
     * not preloaded. Returns the existing cache untouched when already built.
     */
    public final ManagedObjectCache getCache(Collection<MappedResource> inputCollection) {
        if (cache == null) {
            cache = new ManagedObjectCache();

            // Create keys and required data
            Map<String, Map<String, List<Object>>> resourceKeysByEntityName = new HashMap<>(inputCollection.size());
            for (MappedResource mappedResource : inputCollection) {
                if (mappedResource != null) {
                    processMappedResource(mappedResource, resourceKeysByEntityName);
                }
            }

            for (Map.Entry<String, Map<String, List<Object>>> entityKeys : resourceKeysByEntityName.entrySet()) {
                // A shallow copy, so removing the queried key below leaves the collected key map
                // unchanged.
                Map<String, List<Object>> resourceKeysToInsert = new HashMap<>(entityKeys.getValue());
                Map<String, List<Object>> resourceKeys = entityKeys.getValue();
                Iterator<Map.Entry<String, List<Object>>> iterator = resourceKeys.entrySet().iterator();
                // Only the first entry is used; for Article with {articleId=[1,2,3]} the query is
                // articleId IN (1,2,3).
                if (iterator.hasNext()) {
                    Map.Entry<String, List<Object>> entry = iterator.next();
                    String key = entry.getKey();
                    List<Object> values = entry.getValue();

                    String name = entityKeys.getKey();

                    // Each found row is cached under the same string the worker builds for a
                    // single-key resource, e.g. Article:articleId:1.
                    for (ManagedObject mo : moc.getObjects(name).filter(new Q(key, "IN", values)).result()) {
                        cache.setManagedObject(mo, cache.getCacheKey(name, key, mo.getValue(key)));
                        // Removing the queried key after any match means bulkInsertItems gets that
                        // key only when the query found no rows. With rows 1 and 2 found out of 1,
                        // 2, 3, value 3 is not bulk inserted here, and the worker inserts it on
                        // its cache miss.
                        resourceKeysToInsert.remove(key);
                    }

                    // Bulk insert
                    bulkInsertItems(inputCollection, name, resourceKeysToInsert, key);
                }
            }
        }

        return cache;
    }

    @Override
    public boolean expectedInCache(MappedResource resource) {
        // Resources with exactly one key are the ones getCache preloads by key value, so the
        // worker inserts them on a cache miss without querying; null, empty or multi-key resources
        // get a database lookup by all keys.
        return (resource.getKeys() != null && resource.getKeys().size() == 1);
    }

    @Override
    public boolean canPerformConcurrently() {
        // Reports false; the batch cache and the collected-resource map live in instance fields
        // that each call replaces.
        return false;
    }

    private void bulkInsertItems(Collection<MappedResource> inputCollection, String entityName,
                                 Map<String, List<Object>> resourceKeysToInsert, String key) {

        // An empty map means nothing remains to insert for this entity.
        if (resourceKeysToInsert.size() > 0) {
            Entity entity = moc.getDataModel().getEntity(entityName);
            List<ContentValues> listOfcontentValues = new ArrayList<>(resourceKeysToInsert.size());
            List<Object> identifierValues = resourceKeysToInsert.get(key);
            for (Object identifier : identifierValues) {
                // Each key value is matched to a collected resource that has fields; values
                // without such a resource get no row here.
                MappedResource mappedResource = getMappedResource(entity.getName(), key, identifier);
                if (mappedResource != null) {
                    ContentValues contentValues = convertFieldsToContentValue(entity, mappedResource);
                    listOfcontentValues.add(contentValues);
                } else {
                    Log.i(getClass().getName(), "Unable to bulk insert entity withput any field: "
                            + entity.getName() + " identifier=" + identifier);
                }
            }
            // All rows go in with one call; the array is empty when no value had a resource with
            // fields.
            moc.insertObjects(entity, listOfcontentValues.toArray(new ContentValues[]{}));
            // The rows are read back with the same IN query to get managed objects for the cache,
            // so the worker finds them by key instead of inserting them again.
            List<? extends ManagedObject> newManagedObjects = moc.getObjects(entity).filter(new Q(key, "IN", identifierValues)).result();
            for (ManagedObject mo : newManagedObjects) {
                cache.setManagedObject(mo, cache.getCacheKey(entity.getName(), key, mo.getValue(key)));
            }
        }
    }

    /**
     * Linear scan of the entity's set, returning the first resource whose key matches, or null
     * when none matches or nothing was collected.
     */
    private final MappedResource getMappedResource(String name, String keyName, Object keyValue) {
        MappedResource mappedResource = null;
        // No resource with fields has been collected yet
        if (flattenMapOfMappedResource == null) {
            return null;
        }
        Set<MappedResource> setOfMappedResources = flattenMapOfMappedResource.get(name);
        if (setOfMappedResources != null) {
            for (MappedResource tmpMappedResource : setOfMappedResources) {
                if (isEqualMappedResources(tmpMappedResource, name, keyName, keyValue)) {
                    mappedResource = tmpMappedResource;
                    break;
                }
            }
        }
        return mappedResource;
    }

    private boolean isEqualMappedResources(MappedResource mappedResource, String name, String keyName, Object keyValue) {
        boolean equal = false;
        // Names compare ignoring case and key values by equals; a resource lacking the key name
        // never matches.
        if (mappedResource != null
                && mappedResource.getName().equalsIgnoreCase(name)
                && mappedResource.getKeys() != null
                ) {
            Object value = mappedResource.getKeys().get(keyName);
            if (value != null && value.equals(keyValue)) {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * Each value goes through field.toDatabase before being stored, as in ORMMerger's copy.
     */
    private ContentValues convertFieldsToContentValue(Entity entity, MappedResource mappedResource) {
        // Count the values to store
        int valuesCount = 0;
        // The count only sets the initial capacity; fields and keys go into the same ContentValues
        // row.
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
                Object dbValue = field.toDatabase(value);

                entity.updateContentValues(contentValues, dbValue, fieldName, field);
            }
        }

        // Update keys
        if (mappedResource.getKeys() != null) {
            // Keys are written into the row alongside the fields, so the inserted row carries the
            // values later used to read it back.
            for (Map.Entry<String, Object> entry : mappedResource.getKeys().entrySet()) {
                Object value = entry.getValue();
                String fieldName = entry.getKey();
                Field field = entity.getFields().get(fieldName);
                Object dbValue = field.toDatabase(value);

                entity.updateContentValues(contentValues, dbValue, fieldName, field);
            }
        }
        return contentValues;
    }
}
