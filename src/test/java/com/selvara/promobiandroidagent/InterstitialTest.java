/*
 * Checks the interstitial ad: the main screen waits for a position, then the interstitial activity
 * shows the served media, which is reported as printed, and closing it is reported as a cancel.
 * Leaving and relaunching the main screen with a new position then shows no second interstitial
 * within the throttle and logs nothing under the fallback tag.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.selvara.essencemotards.DeviceTest;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.promobiandroidagent.interstitial.InterstitialRendererActivity;

/**
 * The full-screen ad the main screen shows once the device has a position, at most once a while.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends DeviceTest {
	private int shownInterstitials() {
		// Counts intents started for the interstitial activity, so a second show would push it
		// above one.
		return (int) device.started.stream().filter(i -> InterstitialRendererActivity.class.getName().equals(i.getComponent().getClassName())).count();
	}

	@Test
	public void aServedInterstitialShowsWithAPositionAndIsReportedThenNoneWithinTheThrottle() {
		device.firstStart();
		// the main screen started the client: it waits for a position
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		device.setPosition(48.8566, 2.3522);
		assertEquals(InterstitialRendererActivity.class, device.activity().getClass());
		ImageButton image = (ImageButton) device.find("image_button");
		// The first pixel identifies media m-201.
		assertEquals(0xFF2E7D32, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
		assertTrue(device.promobi.getInteractions().contains("media m-201 print"));

		device.tap("Fermer");
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		assertTrue(device.promobi.getInteractions().contains("media m-201 cancel"));
		// back on the main screen, and again after leaving it: no other interstitial, not even tried
		device.back();
		device.launch();
		// A slightly different position, so the device receives a new one.
		device.setPosition(48.8570, 2.3530);
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		assertEquals(1, shownInterstitials());
		// An empty log under Ads shows that no other ad was requested.
		assertEquals(List.of(), ShadowLog.getLogsForTag("Ads")); // no AdMob fallback
	}
}
