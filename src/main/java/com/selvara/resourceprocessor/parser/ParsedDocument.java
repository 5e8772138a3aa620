/*
 * Carries the parser's result to the decoder stage; JsonParser fills it with whatever
 * JSONTokener.nextValue returns.
 */
package com.selvara.resourceprocessor.parser;

/**
 * A parsed body: for JSON, the JSONArray or JSONObject it holds.
 */
public class ParsedDocument {
    private final Object data;

    public ParsedDocument(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
