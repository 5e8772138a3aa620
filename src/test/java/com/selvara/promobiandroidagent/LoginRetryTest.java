/*
 * Points the agent at a port where nothing listens and creates the device, so the start-up login
 * fails. It then restores the hostname and checks that the banner shown at first start logs the
 * agent in. The saved hostname must be put back before firstStart, or the retry would fail too.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.essencemotards.Device;
import com.selvara.promobiandroidagent.service.PromobiEnvironment;

/**
 * The agent's login when the ad server cannot be reached at the start: the next ad shown tries it
 * again (a class of its own, the agent being started once a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRetryTest {
	private Device device;

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void aLoginThatFailedAtTheStartIsTriedAgainWhenAnAdShows() throws Exception {
		PromobiEnvironment environment = PromobiEnvironment.getInstance();
		String hostname = environment.valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME);
		// Registered before the Device exists, so the start-up login uses it.
		environment.registerProperty(PromobiEnvironment.PROMOBI_HOSTNAME, "http://localhost:8003"); // nothing answers there
		device = new Device();
		assertFalse(PromobiAgent.getInstance().isReady());

		environment.registerProperty(PromobiEnvironment.PROMOBI_HOSTNAME, hostname);
		device.firstStart(); // the main screen's banner
		assertTrue(PromobiAgent.getInstance().isReady());
	}
}
