/*
 * Checks the ad agent's start sequence: the app has started the agent, but it is not ready until a
 * Device is created, which runs its login. An observer registered and a sponsor report queued
 * before that point must be handled afterwards. The observer is told true once, the report is sent
 * once, and one device info upload follows. The Device is closed after the test.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.essencemotards.Device;
import com.selvara.promobiandroidagent.agentservices.account.model.PromobiAccount;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.promobiandroidagent.sponsors.internal.SponsorsManager;

/**
 * The ad agent as the app starts it: the device logs in to the ad server, then what waited for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {
	private Device device;

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void theAgentLogsInBecomesReadyTellsItsObserversAndSendsWhatWasQueued() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PromobiAgent agent = PromobiAgent.getInstance();
		// started by the app; the login service has not run yet
		assertTrue(agent.isStarted());
		assertFalse(agent.isReady());
		List<Boolean> statuses = new ArrayList<Boolean>();
		agent.registerObserver(statuses::add);
		// Queued while the agent is not ready; the server must receive it only after the login.
		SponsorsManager.reportSponsorInteraction("s-7", ReportTypeEnum.PRINT);

		device = new Device();
		assertTrue(PromobiAccount.getOauthUserAccount(app).isAuthenticated(app));
		assertTrue(agent.isReady());
		// A single notification, true, when the agent became ready.
		assertEquals(List.of(true), statuses);
		assertEquals(List.of("sponsor s-7 print"), device.promobi.getInteractions());
		assertEquals(1, device.promobi.getDeviceInfos().size());
	}
}
