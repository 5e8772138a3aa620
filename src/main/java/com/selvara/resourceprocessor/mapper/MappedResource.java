/*
 * The output of a mapper worker and the input of a merger stage. keys starts empty and is filled
 * entry by entry through setKey, keeping insertion order. fields and relations are whole maps that
 * stay null until set, so a resource without relations returns null, not an empty map.
 */
package com.selvara.resourceprocessor.mapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource in the local model's terms: the entity name, the keys that find its object, its
 * field values and its related resources (a MappedResource or a List of them, by relation name).
 */
public class MappedResource {
    private String name = null;
    private final Map<String, Object> keys = new LinkedHashMap<>();
    private Map<String, Object> fields = null;
    private Map<String, Object> relations = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public void setKey(String key, Object value) {
        keys.put(key, value);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getRelations() {
        return relations;
    }

    public void setRelations(Map<String, Object> relations) {
        this.relations = relations;
    }
}
