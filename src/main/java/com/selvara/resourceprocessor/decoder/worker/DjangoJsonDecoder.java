/*
 * Turns a parsed JSON document in Django serializer form into a list of DecodedResource objects,
 * working as one pipeline stage. process accepts either a top-level array of records or a single
 * record object, and passes each record to getResourceFromJsonRepresentation. That method reads
 * "model" and "pk" and decodes "fields". Field values carrying a non-empty "model" become nested
 * resources, decoded recursively; other nested objects and arrays go through decodeDictionary and
 * decodeArray, which recurse into plain maps and lists. Any JSONException is rethrown as
 * DecoderStageException.
 */
package com.selvara.resourceprocessor.decoder.worker;

import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.decoder.DecoderStageException;
import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjangoJsonDecoder extends BasicStageWorker {

    @Override
    public Object process(Object input, Map<String, Object> extra) throws PipelineException {

        // The cast assumes the previous stage produced a ParsedDocument; any other input fails
        // with ClassCastException.
        ParsedDocument document = (ParsedDocument) input;

        List<DecodedResource> resources = new ArrayList<DecodedResource>();

        // Data that is neither a JSONArray nor a JSONObject, including null, yields an empty list
        // rather than an error.
        if (document.getData() instanceof JSONArray) {

            JSONArray jsonDocument = (JSONArray) document.getData();

            for (int i = 0; i < jsonDocument.length(); i++) {
                // getJSONObject throws for a non-object element such as a number, and the first
                // failing record aborts the whole stage, so records decoded before it are not
                // returned.
                try {
                    JSONObject jsonObject = jsonDocument.getJSONObject(i);
                    resources.add(getResourceFromJsonRepresentation(jsonObject));
                } catch (JSONException exception) {
                    throw new DecoderStageException(exception);
                }
            }


        } else if (document.getData() instanceof JSONObject) {
            try {
                resources.add(getResourceFromJsonRepresentation((JSONObject) document.getData()));
            } catch (JSONException exception) {
                throw new DecoderStageException(exception);
            }
        }

        return resources;
    }

    /**
     * getString throws JSONException when "model" or "pk" is absent, so both keys are required in
     * every record and every nested resource.
     */
    private DecodedResource getResourceFromJsonRepresentation(JSONObject jsonObject) throws JSONException {

        String modelName = jsonObject.getString("model");
        String identifier = jsonObject.getString("pk");

        DecodedResource resource = new DecodedResource();
        resource.setModelName(modelName);
        resource.setIdentifier(identifier);

        Map<Object, Object> decodedFields = new HashMap<Object, Object>();

        // A missing or non-object "fields" leaves the resource with an empty field map.
        JSONObject fields = jsonObject.optJSONObject("fields");

        if (fields != null) {

            JSONArray names = fields.names();

            if (names != null) {
                for (int namesIdx = 0; namesIdx < names.length(); namesIdx++) {

                    // this is the "name/key" of the value.
                    String fieldName = names.getString(namesIdx);

                    Object fieldDecodedValue = null;


                    // is it an array?
                    JSONArray fieldAsArray = fields.optJSONArray(fieldName);
                    // Array items that are objects with a non-empty "model" become nested
                    // DecodedResource instances, and every other item is added as the raw JSON
                    // value, including objects without "model". For example [3,
                    // {"model":"app.tag","pk":"1"}] decodes to [3, DecodedResource].
                    // JSONObject.NULL items stay as they are, because the null conversion below
                    // only checks the whole field value.
                    if (fieldAsArray != null) {
                        List<Object> relations = new ArrayList<Object>();
                        for (int fieldItemIdx = 0; fieldItemIdx < fieldAsArray.length(); fieldItemIdx++) {

                            // it can be a nested resource => Relation or a value.
                            Object relation = null;
                            JSONObject fieldArrayItemAsObject = fieldAsArray.optJSONObject(fieldItemIdx);
                            if (fieldArrayItemAsObject != null) {
                                String fieldArrayItemAsObjectModelName = fieldArrayItemAsObject.optString("model");
                                // optString returns an empty string for an absent key, so the
                                // length check is what separates resources from plain objects.
                                if (fieldArrayItemAsObjectModelName != null && fieldArrayItemAsObjectModelName.length() > 0) {
                                    relation = getResourceFromJsonRepresentation(fieldArrayItemAsObject);
                                }
                            }

                            if (relation == null) {
                                relation = fieldAsArray.get(fieldItemIdx);
                            }

                            relations.add(relation);
                        }

                        fieldDecodedValue = relations;


                    } else {
                        // is it a nested object?
                        JSONObject fieldAsObject = fields.optJSONObject(fieldName);
                        if (fieldAsObject != null) {

                            String fieldAsObjectModelName = fieldAsObject.optString("model");

                            // A single nested object follows the same rule as array items, except
                            // that objects without "model" are converted to a map instead of being
                            // kept raw.
                            if (fieldAsObjectModelName != null && fieldAsObjectModelName.length() > 0) {
                                // this is a subresource.
                                fieldDecodedValue = getResourceFromJsonRepresentation(fieldAsObject);

                            } else {
                                // this is a dictionary.
                                fieldDecodedValue = decodeDictionary(fieldAsObject);
                            }

                        } else {
                            // Scalars are stored as org.json returns them, such as String, Number,
                            // Boolean or the JSONObject.NULL sentinel.
                            fieldDecodedValue = fields.get(fieldName);
                        }

                    }

                    // JSON null becomes Java null, so callers never see the sentinel for a
                    // top-level field value; the key itself is still put in the map.
                    if (fieldDecodedValue != null && JSONObject.NULL.equals(fieldDecodedValue)) {
                        fieldDecodedValue = null;
                    }

                    decodedFields.put(fieldName, fieldDecodedValue);

                }
            }

        }

        resource.setFields(decodedFields);

        return resource;
    }

    /**
     * Recursively copies an object into a HashMap, turning nested objects into maps and nested
     * arrays into lists. "model" is not inspected here, so a resource-shaped object inside a
     * dictionary stays a map. A null or keyless object gives an empty map, and JSONObject.NULL
     * values are kept unchanged.
     */
    private Object decodeDictionary(JSONObject jsonObject) throws JSONException {

        Map<Object, Object> decodedFields = new HashMap<Object, Object>();

        if (jsonObject != null) {

            JSONArray names = jsonObject.names();

            if (names != null) {

                for (int namesIdx = 0; namesIdx < names.length(); namesIdx++) {


                    // this is the "name/key" of the value.
                    String fieldName = names.getString(namesIdx);

                    JSONArray fieldAsArray = jsonObject.optJSONArray(fieldName);
                    if (fieldAsArray != null) {
                        decodedFields.put(fieldName, decodeArray(fieldAsArray));

                    } else {
                        JSONObject fieldAsDict = jsonObject.optJSONObject(fieldName);
                        if (fieldAsDict != null) {
                            decodedFields.put(fieldName, decodeDictionary(fieldAsDict));
                        } else {
                            decodedFields.put(fieldName, jsonObject.get(fieldName));
                        }

                    }
                }

                return decodedFields;

            }
        }

        return decodedFields;
    }

    /**
     * Copies the array into an ArrayList in index order, turning objects into maps and arrays into
     * lists, and keeping every other item as the raw value.
     */
    private Object decodeArray(JSONArray jsonArray) throws JSONException {

        List<Object> array = new ArrayList<Object>();

        for (int fieldItemIdx = 0; fieldItemIdx < jsonArray.length(); fieldItemIdx++) {

            JSONObject fieldDict = jsonArray.optJSONObject(fieldItemIdx);
            if (fieldDict != null) {
                array.add(decodeDictionary(fieldDict));
            } else {
                JSONArray fieldArray = jsonArray.optJSONArray(fieldItemIdx);
                if (fieldArray != null) {
                    array.add(decodeArray(fieldArray));
                } else {
                    array.add(jsonArray.get(fieldItemIdx));
                }
            }
        }

        return array;
    }
}
