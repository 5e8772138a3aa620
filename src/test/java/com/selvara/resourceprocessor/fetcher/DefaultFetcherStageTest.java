/*
 * Checks that a request the server answers with status 400 makes the LIST_DATA pipeline of
 * GasStationService throw rather than return. The PipelineException must wrap an
 * HttpFetcherException that still carries the HTTP response, so the status can be read from it.
 */
package com.selvara.resourceprocessor.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.essencemotards.gasprice.service.GasStationService;
import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.resourceprocessor.pipeline.PipelineException;

import stubserver.EssenceServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultFetcherStageTest{
	private EssenceServer server;

	@Before
	public void setUp() throws Exception{
		// The URL below takes the port from getPort rather than a fixed number.
		server = EssenceServer.start(0);
	}

	@After
	public void tearDown(){
		server.stop();
	}

	@Test
	public void nonSuccessAnswerIsAFailureThePipelineReportsNotAResult() throws Exception{
		// Same knn query as RestPipelineTest but with limit=0. Per the assertion, the server
		// refuses it with 400.
		String url = "http://localhost:" + server.getPort() + "/api/1.0/knn/?latitude=45.758&longitude=4.832&limit=0";
		try{
			new GasStationService().newPipeline("LIST_DATA").process(new ResourceRequest(new HttpGet(url)), new HashMap<String, Object>());
			fail("a refused request gave a result");
		}catch(PipelineException e){
			// The cause must be the fetcher's exception, not a parse or mapping error, so the
			// failure is known to come from the HTTP answer.
			assertTrue(e.getCause() instanceof HttpFetcherException);
			assertEquals(400, ((HttpFetcherException) e.getCause()).getResponse().getStatusLine().getStatusCode());
		}
	}
}
