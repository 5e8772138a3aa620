/*
 * The constructor walks the entity's ORM fields once and builds one form field per editable
 * column. setValueForProperty then collects raw values, and isValid cleans each column's value
 * through its form field, filling either the cleaned-data map or the error map. getCleanedData,
 * getValidationExceptions and getReadableValidationExceptions only report the outcome of the last
 * isValid, so they must be called after it; before the first run both maps are null. Columns are
 * handled in the entity's field order, which the linked map keeps.
 */
package com.selvara.rest.forms;

import com.selvara.forms.fields.BooleanField;
import com.selvara.forms.fields.CharField;
import com.selvara.forms.fields.DateField;
import com.selvara.forms.fields.DateTimeField;
import com.selvara.forms.fields.DecimalField;
import com.selvara.forms.fields.DoubleField;
import com.selvara.forms.fields.Field;
import com.selvara.forms.fields.IntegerField;
import com.selvara.forms.fields.LongIntegerField;
import com.selvara.forms.forms.ValidationException;
import com.selvara.orm.Entity;
import com.selvara.orm.models.ManagedObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form over an entity's columns (the primary key and foreign keys aside): each column gets the
 * form field of its type, required unless the column may be blank or is a Boolean. The values set
 * are cleaned into the column's Java type; a property that is no form field is ignored.
 */
public class ModelForm {
    /**
     * Linked, so that cleaning, and with it the error map and the readable message, follows the
     * entity's column order.
     */
    private final Map<String, Field> formFields = new LinkedHashMap<String, Field>();
    /**
     * Raw values by property name. Names with no form field are stored but never read, and a
     * column that was never set is cleaned from null.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Map<String, Object> cleanedData = null;
    private Map<String, ValidationException> validationExceptions = null;

    public ModelForm(ManagedObject instance, Entity entity) {
        this(instance, entity, null, null);
    }

    /**
     * Exclude, if given, drops some columns; the callers pass no instance and no fields.
     */
    public ModelForm(ManagedObject instance, Entity entity, String[] fields, String[] exclude) {
        for (Map.Entry<String, com.selvara.orm.fields.Field> entry : entity.getFields().entrySet()) {
            String name = entry.getKey();
            com.selvara.orm.fields.Field field = entry.getValue();
            // Primary keys and relations never get a form field. Exclude is turned into a list for
            // each column, so its names must match the entity's field names exactly.
            if (field.isPrimaryKey() || field.isRelation() || (exclude != null && Arrays.asList(exclude).contains(name))) {
                continue;
            }
            boolean required = !field.isBlank();
            Field formField;
            // Any column type not matched by these branches falls into the final one and is
            // cleaned as a LongIntegerField.
            if (field instanceof com.selvara.orm.fields.CharField) {
                formField = new CharField(required, null, null, ((com.selvara.orm.fields.CharField) field).getMaxLength());
            } else if (field instanceof com.selvara.orm.fields.BooleanField) {
                // Built with no required flag, so a Boolean column is not required even when it
                // may not be blank.
                formField = new BooleanField();
            } else if (field instanceof com.selvara.orm.fields.DateField) {
                formField = new DateField(required, null);
            } else if (field instanceof com.selvara.orm.fields.DateTimeField) {
                formField = new DateTimeField(required, null);
            } else if (field instanceof com.selvara.orm.fields.DecimalField) {
                formField = new DecimalField(required, null);
            } else if (field instanceof com.selvara.orm.fields.DoubleField) {
                formField = new DoubleField(required, null);
            } else if (field instanceof com.selvara.orm.fields.IntegerField) {
                formField = new IntegerField(required, null);
            } else {
                formField = new LongIntegerField(required, null);
            }
            formFields.put(name, formField);
        }
    }

    /**
     * The last value set for a property wins.
     */
    public void setValueForProperty(Object value, String property) {
        values.put(property, value);
    }

    /**
     * Cleans every form field; the cleaned data and the errors are then those of this run.
     */
    public boolean isValid() {
        // Both maps are fresh on every run, so a field that was valid last time and fails now
        // drops out of the cleaned data.
        cleanedData = new HashMap<String, Object>();
        validationExceptions = null;
        for (Map.Entry<String, Field> entry : formFields.entrySet()) {
            try {
                // A field that throws gets no cleaned entry, so the cleaned data holds only the
                // columns that passed.
                cleanedData.put(entry.getKey(), entry.getValue().clean(values.get(entry.getKey())));
            } catch (ValidationException e) {
                // The error map is created lazily: it stays null when every field cleans, which is
                // what the return value and getReadableValidationExceptions test.
                if (validationExceptions == null) {
                    validationExceptions = new LinkedHashMap<String, ValidationException>();
                }
                validationExceptions.put(entry.getKey(), e);
            }
        }
        return validationExceptions == null;
    }

    /**
     * The values of the valid fields by column name, in their Java types; mutable.
     */
    public Map<String, Object> getCleanedData() {
        return cleanedData;
    }

    /**
     * The errors of the last isValid by column name, or null.
     */
    public Map<String, ValidationException> getValidationExceptions() {
        return validationExceptions;
    }

    /**
     * One "column: message" a refused column, e.g. "price: this field is required"; null when valid.
     */
    public String getReadableValidationExceptions() {
        if (validationExceptions == null) {
            return null;
        }
        StringBuilder readable = new StringBuilder();
        for (Map.Entry<String, ValidationException> entry : validationExceptions.entrySet()) {
            // The separator is added only once the builder holds text, so one error has none and
            // two read "a: x; b: y".
            readable.append(readable.length() > 0 ? "; " : "").append(entry.getKey()).append(": ").append(entry.getValue().getMessage());
        }
        return readable.toString();
    }
}
