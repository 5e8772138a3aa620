/*
 * Drives the main screen's station list from a first start through a position update. It then
 * checks the rows the list renders, the toast shown when the server is stopped, the missing price
 * once stored prices are a month old, and the message for an area with nothing stored. Each step
 * builds on what the previous one left behind: the stored stations, the stopped server and the
 * edited prices all carry over, so the steps cannot be reordered.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.Q;
import com.selvara.orm.models.ManagedObject;

/**
 * The list tab of the main screen, from the launcher, on the device against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationListTest extends DeviceTest {
	@Test
	public void nearestStationsShowThePreferredPriceOrAnAlternativeWithDistanceAndAgeAndTheRefreshAsksAgain() {
		device.firstStart(); // SP95
		// Before the device has any position, the list has nothing to show.
		assertTrue(device.screen().contains("\n  Aucune donn\u00e9e disponible\n"));
		device.setPosition(45.7578, 4.8320); // place Bellecour, Lyon
		device.tap("Fermer"); // the ad agent's interstitial
		// the list's answer came while the ad was in front: back, the list shows the stored stations; the refresh asks again
		device.menu("menu_item_refresh");
		String screen = device.screen();
		// Each row reads name, city, distance, km, price, type and age; the third station has no
		// SP95 price, so its E10 price is shown instead.
		assertTrue(screen, screen.contains("\n  Relais Bellecour\n  Lyon\n  0.0\n  km\n  1.879 \u20ac\n  SP-95\n  Aujourd'hui\n"
				+ "  Station Saxe\n  Lyon\n  1.0\n  km\n  1.889 \u20ac\n  SP-95\n  +3 jours\n"
				// E10 only: the alternative
				+ "  Garage de la Guilloti\u00e8re\n  Lyon\n  1.0\n  km\n  1.809 \u20ac\n  E-10\n"));

		device.essence.stop();
		int toasts = ShadowToast.shownToastCount();
		device.menu("menu_item_refresh");
		// Exactly one new toast shows the failed refresh is reported once, and the stored rows
		// stay on screen.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Impossible de mettre \u00e0 jour les stations", ShadowToast.getTextOfLatestToast());
		assertTrue(device.screen().contains("\n  Relais Bellecour\n"));
		// a month on: Relais Bellecour's stored prices are all out of date, its row shows none
		ManagedObjectContext moc = new ManagedObjectContext(RuntimeEnvironment.getApplication(),
				DataModelManager.getInstance().getDataModel("essence", RuntimeEnvironment.getApplication()));
		GasStation station = (GasStation) moc.getObjects("GasStation").filter(new Q("name", "=", "Relais Bellecour")).result().get(0);
		for (ManagedObject price : station.getRelatedObjects("gasPriceSet").all().result()) {
			// 31 times 86400000 ms per day puts every price of the station a month back.
			price.setValue("updateDate", new Date(System.currentTimeMillis() - 31 * 86400000L));
			price.save();
		}
		device.menu("menu_item_refresh");
		// The row now runs from km straight on to the next field, with no price line.
		assertTrue(device.screen(), device.screen().contains("\n  Relais Bellecour\n  Lyon\n  km\n  "));
		// in Paris nothing is stored yet
		device.setPosition(48.8566, 2.3522);
		// With the server still stopped and no stored station near Paris, the screen opens with
		// the update failure message.
		assertTrue(device.screen(), device.screen().startsWith("[GasPriceActivity]\n  Echec de mise \u00e0 cours\n"));
	}
}
