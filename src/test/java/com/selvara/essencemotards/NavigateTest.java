/*
 * Taps a list station under three setups. With no navigation app, nothing starts. With one app for
 * the geo scheme, that app starts at once with a geo URI from the device position to the station.
 * With several apps, a popup lists them and the chosen one gets its own URI. After recreate, the
 * new popup must belong to the new activity.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Navigating to a station of the list, from the launcher, on the device against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest extends DeviceTest {
	/**
	 * Returns the data string of the most recently started intent; at least one intent must have
	 * been started.
	 */
	private String lastStarted() {
		return device.started.get(device.started.size() - 1).getDataString();
	}

	@Test
	public void oneNavigationAppStartsAtOnceSeveralAreListedInThePopup() {
		device.setPosition(45.7578, 4.8320);
		device.firstStart();
		device.tap("Fermer"); // the ad agent's interstitial
		int started = device.started.size();
		device.tap("Station Saxe"); // no navigation app
		// Equal counts show that the tap started nothing.
		assertEquals(started, device.started.size());

		device.installApp("com.example.maps", "geo");
		device.tap("Station Saxe");
		assertEquals("geo:45.7578,4.832?q=45.757,4.845 (Station Saxe)", lastStarted());
		assertEquals("[other app] " + lastStarted() + "\n", device.screen());
		device.back();
		device.installApp("com.example.tomtom", "tomtomhome");
		device.installApp("com.example.navigon", "navigon");
		device.tap("Station Saxe");
		assertTrue(device.screen().contains("[popup]\n  Itin\u00e9raire avec\n"));
		for (String app : new String[] { "TomTom", "Navigon", "Autres (Maps, ...)" }) {
			assertTrue(app, device.screen().contains("\n  " + app + "\n"));
		}
		device.tap("TomTom");
		assertEquals("tomtomhome://geo:action=navigateto&lat=45.757&long=4.845&name=Station Saxe", lastStarted());
		assertEquals("[other app] " + lastStarted() + "\n", device.screen());

		// the screen turned: the apps' panel is the new screen's
		device.back();
		device.recreate(false);
		device.tap("Station Saxe");
		// The popup's content view context must be the new activity, not the one that recreate
		// destroyed.
		assertSame(device.activity(), shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getContext());
		device.tap("TomTom");
		assertEquals("tomtomhome://geo:action=navigateto&lat=45.757&long=4.845&name=Station Saxe", lastStarted());
	}
}
