/*
 * Captures the audience ping on a local HTTP server and reads the analytics log, to check that the
 * main screen opens and closes exactly one session. setUp binds the server before the device
 * starts, so the first ping is not lost. tearDown frees the port for the next test.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.sun.net.httpserver.HttpServer;

/**
 * The main screen's statistics, on the device against the stand-ins: the analytics session (the
 * Flurry stand-in logs the app's calls) and the audience ping, which the tests' hosts file sends to
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest extends DeviceTest {
	private final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer stats;

	@Before
	public void setUp() throws Exception {
		// Port 80 because the ping request carries no port; a backlog of 0 leaves the system
		// default.
		stats = HttpServer.create(new InetSocketAddress(80), 0);
		stats.createContext("/", exchange -> {
			// Host header plus path, so the assertion checks both where the ping went and what it
			// asked for.
			pings.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
			// A length of -1 sends no body, which is all the ping needs.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		stats.start();
	}

	@After
	public void tearDown() {
		stats.stop(0);
	}

	@Test
	public void theMainScreensStartAndStopStartAndEndItsSessionAndItsStartPingsTheAudience() {
		device.firstStart();
		assertEquals(List.of("stats.example/static/mediametrie/start.txt"), pings);
		device.back();
		String main = GasPriceActivity.class.getName();
		// Only messages ending with the activity's class name count, so sessions of other screens
		// in the same log do not change the result.
		assertEquals(List.of("start session of " + main, "end session of " + main),
				ShadowLog.getLogsForTag("FlurryAgent").stream().map(log -> log.msg).filter(msg -> msg.endsWith(main)).collect(Collectors.toList()));
	}
}
