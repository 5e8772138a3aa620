/*
 * Checks the installed-apps report the agent sends: one report at login, none when an ad shows
 * within the same day, and a second one once the stored last request time is more than a day old.
 * The test writes that time straight into the agent's shared preferences before relaunching.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.essencemotards.DeviceTest;

/**
 * The ad server's app list checked against the device's apps, once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest extends DeviceTest {
	@Test
	public void theListedAppsAreReportedInstalledOrNotAndNotAgainWithinADay() {
		// at the login: this app is installed, the other one not
		Map<String, String> report = Map.of("installed", "42", "uninstalled", "43");
		// Exactly one report so far, the one sent at login.
		assertEquals(List.of(report), device.promobi.getInstalls());
		// an ad shows on the main screen: checked within the day, nothing is sent
		device.firstStart();
		assertEquals(1, device.promobi.getInstalls().size());

		// the last report a day ago: the next ad shown reports again
		device.back();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("store", Context.MODE_PRIVATE).edit()
				.putLong("lastRequestTime", System.currentTimeMillis() - 86401000L).commit();
		device.launch();
		assertEquals(List.of(report, report), device.promobi.getInstalls());
	}
}
