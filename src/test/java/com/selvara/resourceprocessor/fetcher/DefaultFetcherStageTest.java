package com.selvara.resourceprocessor.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.resourceprocessor.decoder.DecodedResource;
import com.selvara.resourceprocessor.decoder.worker.DjangoJsonDecoder;
import com.selvara.resourceprocessor.parser.worker.JsonParser;
import com.selvara.resourceprocessor.pipeline.BasicPipeline;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStage;

import stubserver.EssenceServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultFetcherStageTest{
	private EssenceServer server;
	private final BasicPipeline pipeline = new BasicPipeline();

	@Before
	public void setUp() throws Exception{
		server = EssenceServer.start(0);
		pipeline.add(new DefaultFetcherStage(null));
		BasicStage parser = new BasicStage("DefaultPipeline.PARSER_TAG");
		parser.register(new JsonParser(), "json");
		pipeline.add(parser);
		BasicStage decoder = new BasicStage("DefaultPipeline.DECODER_TAG");
		decoder.register(new DjangoJsonDecoder(), "django");
		pipeline.add(decoder);
	}

	@After
	public void tearDown(){
		server.stop();
	}

	private Object knn(double latitude, double longitude, int limit) throws PipelineException{
		String url = String.format(Locale.ENGLISH, "http://localhost:%d/api/1.0/knn/?latitude=%f&longitude=%f&limit=%d",
				server.getPort(), latitude, longitude, limit);
		return pipeline.process(new ResourceRequest(new HttpGet(url)), new HashMap<String, Object>());
	}

	@Test
	public void nonSuccessAnswerIsAFailureThePipelineReportsNotAResult() throws Exception{
		List<?> stations = (List<?>) knn(45.758, 4.832, 3);
		assertEquals(3, stations.size());
		DecodedResource nearest = (DecodedResource) stations.get(0);
		assertEquals("essence.station", nearest.getModelName());
		assertEquals("1", nearest.getIdentifier());
		DecodedResource price = (DecodedResource) ((List<?>) nearest.getFields().get("gasprice_set")).get(0);
		assertEquals("essence.gasprice", price.getModelName());

		try{
			knn(45.758, 4.832, 0);
			fail("a refused request gave a result");
		}catch(PipelineException e){
			assertTrue(e.getCause() instanceof HttpFetcherException);
			assertEquals(400, ((HttpFetcherException) e.getCause()).getResponse().getStatusLine().getStatusCode());
		}
	}
}
