/*
 * Walks from the main screen's count of nearby sponsors to the list of those sponsors, and from
 * there to one sponsor's page. Along the way it checks the screen text, the list adapter's rows,
 * the recorded print interaction and the HTML loaded into the page's two web views.
 */
package com.selvara.promobiandroidagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.essencemotards.DeviceTest;
import com.selvara.promobiandroidagent.models.Sponsor;
import com.selvara.promobiandroidagent.sponsors.SponsorDetailsActivity;
import com.selvara.promobiandroidagent.sponsors.SponsorListActivity;

/**
 * The sponsors around the device on the main screen, their list and a sponsor's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorsTest extends DeviceTest {
	@Test
	public void theCountAroundOpensTheZonesSponsorsAndARowTheSponsorsPage() {
		device.firstStart();
		device.setPosition(48.8566, 2.3522);
		device.tap("Fermer"); // the interstitial
		// The dump must hold the count and the zone name as adjacent lines with the same two-space
		// indent, so a view placed between them breaks the match.
		assertTrue(device.screen(), device.screen().contains("\n  3 partenaires autour de vous\n  Autour de Paris\n"));

		device.tap("3 partenaires autour de vous");
		assertEquals(SponsorListActivity.class, device.activity().getClass());
		ListAdapter sponsors = ((ListActivity) device.activity()).getListAdapter();
		assertEquals(3, sponsors.getCount());
		// Index 2 is the third and last of the 3 rows.
		assertEquals("Station du Pont", ((Sponsor) sponsors.getItem(2)).getName());

		// Row 0 is Garage Dupont, whose page is checked below. Opening it must record a print
		// interaction for sponsor s-7.
		device.tap("list 0");
		assertEquals(SponsorDetailsActivity.class, device.activity().getClass());
		assertTrue(device.screen(), device.screen().contains("\n  Garage Dupont\n  Garage\n  Paris\n"));
		assertTrue(device.promobi.getInteractions().contains("sponsor s-7 print"));
		// The address data is run through Uri.decode before matching. The description, loaded with
		// a base URL, is compared as loaded, with its accents written as Unicode escapes.
		String address = Uri.decode(shadowOf((WebView) device.find("sponsor_address")).getLastLoadData().data);
		assertTrue(address, address.contains("<body>1 rue de la Roquette<br />75011 Paris</body>"));
		String description = shadowOf((WebView) device.find("sponsor_description")).getLastLoadDataWithBaseURL().data;
		assertTrue(description, description.contains("<body><h1>Garage Dupont</h1><p><strong>R\u00e9vision</strong> \u00e0 -10 % sur pr\u00e9sentation"
				+ " de l'application.</p><ul><li>pneus</li><li>vidanges</li></ul></body>"));
	}
}
