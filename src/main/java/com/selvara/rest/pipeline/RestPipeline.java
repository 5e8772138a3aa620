/*
 * The constructor adds five stages in the order the data flows: fetch, parse, decode, map and
 * merge. The parser, decoder and merger stages each get one worker under the key shown. process
 * runs the inherited pipeline, then turns its output, a collection of merged ManagedObjects, into
 * their Uris.
 */
package com.selvara.rest.pipeline;

import android.net.Uri;

import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.decoder.worker.DjangoJsonDecoder;
import com.selvara.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.resourceprocessor.mapper.MapperStage;
import com.selvara.resourceprocessor.parser.worker.JsonParser;
import com.selvara.resourceprocessor.pipeline.BasicPipeline;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;
import com.selvara.rest.orm.merger.ORMMergerStage;
import com.selvara.rest.orm.merger.worker.ORMMerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Fetches a resource request, parses the JSON, decodes it in the Django serializer format, maps
 * each resource with the mapper registered under its model name in the mapper stage (empty here:
 * the service registers them) and merges the result into the ORM. Its result is the ArrayList of
 * the Uris of the merged objects.
 */
public class RestPipeline extends BasicPipeline {

    public RestPipeline() {
        add(new DefaultFetcherStage(null));
        BasicStage parser = new BasicStage("DefaultPipeline.PARSER_TAG");
        parser.register(new JsonParser(), "json");
        add(parser);
        BasicStage decoder = new BasicStage("DefaultPipeline.DECODER_TAG");
        decoder.register(new DjangoJsonDecoder(), "django");
        add(decoder);
        add(new MapperStage());
        ORMMergerStage merger = new ORMMergerStage();
        // The merger worker is handed its own stage at construction, besides being registered in
        // it.
        merger.register(new ORMMerger(merger), "orm");
        add(merger);
    }

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {
        // An ArrayList of Uri, a Parcelable type, so the result can travel in a Bundle as
        // ServiceProcessor requires.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Object merged : (Collection<?>) super.process(input, extras)) {
            // Every element must be a ManagedObject, or the cast fails.
            uris.add(((ManagedObject) merged).getUri());
        }
        return uris;
    }
}
