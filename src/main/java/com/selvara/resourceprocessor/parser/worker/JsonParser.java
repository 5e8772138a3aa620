/*
 * A parser-stage worker that reads one JSON value from the fetched body with JSONTokener and wraps
 * it. A JSONException becomes a PipelineException, so the pipeline stops.
 */
package com.selvara.resourceprocessor.parser.worker;

import com.selvara.resourceprocessor.parser.ParsedDocument;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Parses a JSON body (a String) into a ParsedDocument; a body that is not JSON fails the stage.
 */
public class JsonParser extends BasicStageWorker {

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        try {
            // The input must be a String. nextValue reads only the first value, so text after it
            // is ignored, and an empty body throws JSONException.
            return new ParsedDocument(new JSONTokener((String) input).nextValue());
        } catch (JSONException exception) {
            throw new PipelineException(exception);
        }
    }
}
