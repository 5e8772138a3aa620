/*
 * Maps strings of the form Name:keyName:value to managed objects for one merge batch and counts
 * hits and misses of lookups; stats reports these counts, and finalize logs the report when
 * logging is on. Both key builders produce the same string for a single-key resource, so objects
 * stored under getCacheKey are found through getCacheKeyForMappedResource.
 */
package com.selvara.rest.orm.merger.worker;

import com.selvara.logutils.Log;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.mapper.MappedResource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ManagedObjectCache {
    /**
     * Counted only by getManagedObjectForCacheKey; reads made through getCache are not counted.
     */
    private int cacheHit = 0;
    private int cacheMiss = 0;
    private final Map<String, ManagedObject> cache;

    public ManagedObjectCache() {
        cache = new HashMap<>();
    }

    public String stats() {
        int cacheRequests = cacheHit + cacheMiss;
        float hitRatio = 0.0f;
        if (cacheRequests > 0) {
            hitRatio = (float) cacheHit / (float) cacheRequests;
        }

        // E.g. 3 hits and 1 miss give 4 requests and a 75.00 % hit ratio; with no requests the
        // ratio stays 0.
        return String.format(Locale.ENGLISH, "ManagedObjectCache: %d cache requests, %.2f %% cache hit ratio", cacheRequests, hitRatio * 100.0f);
    }

    @Override
    protected void finalize() throws Throwable {
        if (Log.LOGGING) {
            Log.i(getClass().getName(), "[STATS] " + stats());
        }
        super.finalize();
    }

    /**
     * Returns the live map, so changes made through it change the cache.
     */
    public Map<String, ManagedObject> getCache() {
        return cache;
    }

    public ManagedObject getManagedObjectForCacheKey(String cacheKey) {
        ManagedObject mo = cache.get(cacheKey);

        if (mo != null) {
            cacheHit++;
        } else {
            cacheMiss++;
        }

        return mo;
    }

    public void setManagedObject(ManagedObject mo, String cacheKey) {
        cache.put(cacheKey, mo);
    }

    public String getCacheKeyForMappedResource(MappedResource mappedResource) {
        final String result;
        if (mappedResource != null) {
            StringBuilder cacheKey = new StringBuilder(mappedResource.getName());
            // Keys are appended in the map's iteration order; getKeys must not be null for a
            // non-null resource.
            for (Map.Entry<String, Object> key : mappedResource.getKeys().entrySet()) {
                cacheKey.append(":").append(key.getKey()).append(":").append(key.getValue());
            }
            result = cacheKey.toString();
        } else {
            result = null;
        }
        return result;
    }

    public String getCacheKey(String name, String keyField, Object keyValue) {
        final String result;
        // A null name gives a null key rather than a key string.
        if (name != null) {
            StringBuilder cacheKey = new StringBuilder(name);
            cacheKey.append(":").append(keyField).append(":").append(keyValue);
            result = cacheKey.toString();
        } else {
            result = null;
        }

        return result;
    }
}
