/*
 * Follows the main screen's banner through two served medias. The banner's first pixel tells which
 * media is on show, and each step checks the reported print, the action and the intent started.
 * The first media has several actions, so a tap lists them. Once its time is over, the second
 * media, which has a single action, opens its page directly on tap.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.essencemotards.DeviceTest;

/**
 * The banner of the main screen: the served medias in turn, and their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest extends DeviceTest {
	/**
	 * The colour of the top-left pixel identifies the media on show.
	 */
	private int bannerColor() {
		return ((BitmapDrawable) ((ImageButton) device.find("image_banner_button")).getDrawable()).getBitmap().getPixel(0, 0);
	}

	private String lastStarted() {
		// The data of the last intent started, which holds the action's target.
		return device.started.get(device.started.size() - 1).getDataString();
	}

	@Test
	public void theBannerShowsEachServedMediaAndRunsItsActionsOrListsThem() {
		device.firstStart();
		device.setPosition(48.8566, 2.3522);
		device.tap("Fermer"); // the interstitial
		assertEquals(0xFF1565C0, bannerColor()); // m-101
		assertTrue(device.promobi.getInteractions().contains("media m-101 print"));
		// call, page, route and sponsor: the list
		device.tap("image_banner_button");
		assertTrue(device.screen(), device.screen().endsWith("[popup]\n  Appeler\n  Voir le site\n  Itin\u00e9raire\n  Voir la fiche\n"));
		device.tap("Itin\u00e9raire");
		// The route link carries the position with six decimals and the sponsor's name in
		// brackets.
		assertEquals("http://maps.google.com/maps?q=48.856600,2.352200+(Garage Dupont)", lastStarted());
		assertTrue(device.promobi.getInteractions().contains("media m-101 clic_to_route"));

		// its time shown over, the next media; its one action runs at once
		device.pass(31);
		assertEquals(0xFFC62828, bannerColor()); // m-102
		assertTrue(device.promobi.getInteractions().contains("media m-102 print"));
		device.tap("image_banner_button");
		assertEquals("http://www.example.com/moto-expo", lastStarted());
		assertTrue(device.promobi.getInteractions().contains("media m-102 clic_to_page"));
	}
}
