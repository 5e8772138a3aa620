/*
 * Runs GasStationService's LIST_DATA pipeline against the knn endpoint of a local EssenceServer
 * and checks what lands in a ManagedObjectContext over the essence model. knn builds the URL for a
 * limit and hands moc to both the mapper and the merger through the extras. The pipeline returns
 * URIs of stored stations, which moc.getObjects resolves, and identifiers lists everything moc
 * holds for an entity. The tests cover a repeated run, a station left out for lacking a location,
 * and one pipeline reused for several batches.
 */
package com.selvara.rest.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.essencemotards.gasprice.model.GasPrice;
import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.essencemotards.gasprice.service.GasStationService;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.pipeline.Pipeline;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;
import com.selvara.rest.orm.merger.worker.ORMMerger;

import stubserver.EssenceServer;

/**
 * The station pipeline of GasStationService, from the server stand-in to the essence store.
 */
@RunWith(RobolectricTestRunner.class)
public class RestPipelineTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This one context serves both pipeline stages and every assertion, so what a run stores is
     * what getObjects and identifiers read back.
     */
    private final ManagedObjectContext moc = new ManagedObjectContext(app, DataModelManager.getInstance().getDataModel("essence", app));
    private EssenceServer server;

    @Before
    public void setUp() throws Exception {
        server = EssenceServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The nearest stations to place Bellecour, Lyon, through the service's "LIST_DATA" pipeline.
     */
    private List<Uri> knn(int limit) throws Exception {
        return knn(new GasStationService().newPipeline("LIST_DATA"), limit);
    }

    /**
     * Taking the pipeline as an argument lets a test feed several batches through the same
     * instance.
     */
    @SuppressWarnings("unchecked")
    private List<Uri> knn(Pipeline pipeline, int limit) throws Exception {
        // Locale.ENGLISH keeps the port and limit in ASCII digits; some default locales would
        // format %d with other digits.
        String url = String.format(Locale.ENGLISH, "http://localhost:%d/api/1.0/knn/?latitude=45.758&longitude=4.832&limit=%d", server.getPort(), limit);
        Map<String, Object> extras = new HashMap<String, Object>();
        // The merger and the mapper each take their context from these extras, and both must point
        // at moc.
        extras.put(ORMMerger.EXTRAS_MERGER_MOC, moc);
        extras.put(BaseORMMapper.EXTRAS_PARSER_MOC, moc);
        // The unchecked cast relies on the pipeline ending with the list of stored stations' URIs.
        return (List<Uri>) pipeline.process(new ResourceRequest(new HttpGet(url)), extras);
    }

    private List<String> identifiers(String entity) {
        List<String> identifiers = new ArrayList<String>();
        // result() runs the query over every stored object of the entity, not only those the last
        // run returned.
        for (ManagedObject mo : moc.getObjects(entity).result()) {
            identifiers.add((String) mo.getValue("identifier"));
        }
        return identifiers;
    }

    @Test
    public void nearestStationsAndTheirFreshPricesOfKnownTypesAreStoredOnceAndTheirUrisReturned() throws Exception {
        // The second run repeats the same request. Counts that stay at 3 stations and 4 prices
        // show the merge updates stored objects instead of adding copies.
        for (int run = 0; run < 2; run++) {
            List<Uri> uris = knn(3);
            List<String> stations = new ArrayList<String>();
            List<String> prices = new ArrayList<String>();
            // Objects come back in URI order, so the stations are compared as an ordered list.
            for (ManagedObject mo : moc.getObjects(uris)) {
                GasStation station = (GasStation) mo;
                stations.add(station.getIdentifier());
                // Only the prices the pipeline kept are linked through gasPriceSet.
                for (ManagedObject price : station.getRelatedObjects("gasPriceSet").all().result()) {
                    prices.add(((GasPrice) price).getIdentifier() + ":" + ((GasPrice) price).getType());
                }
            }
            // Bellecour's e10 is 41 days old and Saxe's gpl is of no known type
            assertEquals(List.of("1", "5", "6"), stations);
            // Each entry is identifier and type, station by station in the order above.
            assertEquals(List.of("101:sp95", "102:sp98", "111:sp95", "113:e10"), prices);
            assertEquals(3, identifiers("GasStation").size());
            assertEquals(4, identifiers("GasPrice").size());
        }
    }

    @Test
    public void aStationWithoutLocationIsSkippedAndTheOthersStored() throws Exception {
        // Station 32 is the one without a location: it is neither returned nor stored, which
        // leaves 31.
        assertEquals(31, knn(50).size());
        assertEquals(31, identifiers("GasStation").size());
        assertFalse(identifiers("GasStation").contains("32"));
    }

    @Test
    public void aPipelineUsedForASecondBatchStoresNoStationTwice() throws Exception {
        // A throwaway pipeline first stores all 31 stations, so the reused pipeline below merges
        // into objects already there.
        knn(50);
        Pipeline pipeline = new GasStationService().newPipeline("LIST_DATA");
        // This small batch runs first, so the next call finds a pipeline that has already worked
        // once. Still having 31 stations afterwards shows neither the earlier batches nor the
        // reuse produced duplicates.
        knn(pipeline, 3);
        assertEquals(31, knn(pipeline, 50).size());
        assertEquals(31, identifiers("GasStation").size());
    }
}
