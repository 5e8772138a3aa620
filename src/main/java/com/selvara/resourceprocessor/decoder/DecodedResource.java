/*
 * A plain holder that the decoder stage fills and MapperStage reads. The model name picks the
 * mapper worker, and the identifier appears in the log line when mapping fails. All three values
 * stay null until set.
 */
package com.selvara.resourceprocessor.decoder;

import java.util.Map;

/**
 * A resource as the server sent it: its model name, its identifier and its raw fields.
 */
public class DecodedResource {
    private String modelName = null;
    private String identifier = null;
    private Map<Object, Object> fields = null;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Map<Object, Object> getFields() {
        return fields;
    }

    public void setFields(Map<Object, Object> fields) {
        this.fields = fields;
    }
}
