/*
 * Starts the app with the promobi ad inventory empty and sets a position in Paris. It then checks
 * three things: the gas price screen is shown, both AdMob units logged a no-fill failure, and
 * promobi recorded no interaction.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.selvara.essencemotards.DeviceTest;
import com.selvara.essencemotards.gasprice.GasPriceActivity;

/**
 * With nothing to serve, the ads fall back to AdMob, which has none either.
 */
@RunWith(RobolectricTestRunner.class)
public class NoAdTest extends DeviceTest {
	@Test
	public void anEmptyInventoryFallsBackToAdMobWhichHasNoFill() {
		device.promobi.setEmptyInventory(true);
		device.firstStart();
		device.setPosition(48.8566, 2.3522);
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		// AdRequest.noFill writes these lines under the tag Ads from a post on the main looper,
		// one per loaded unit. Each unit id can therefore appear only after that post has run.
		List<String> ads = ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).collect(Collectors.toList());
		assertTrue(ads.toString(), ads.contains("no ad for YOUR_ADMOB_UNIT_ID: no fill"));
		assertTrue(ads.toString(), ads.contains("no ad for YOUR_ADMOB_INTERSTITIAL_UNIT_ID: no fill"));
		// An empty list means nothing of the kind "sponsor s-7 print" in SponsorsTest was
		// recorded.
		assertEquals(List.of(), device.promobi.getInteractions());
	}
}
