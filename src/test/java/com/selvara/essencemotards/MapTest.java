/*
 * Drives the map tab. Its markers must be the stations in view around the device position, the
 * options menu must switch the map type, and touching a marker and then its info window must open
 * the navigation popup. The test then moves the camera with the server stopped, expecting stored
 * stations at once and one failure toast. Last, it recreates the activity from saved state to see
 * the stored markers return. Markers and map type are read by reflection from fields that
 * GoogleMap does not expose.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map tab of the main screen, from the launcher, on the device against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the device's screen, where the map shows beside the ads
public class MapTest extends DeviceTest {
	private GoogleMap map;

	/** What the stand-in map keeps: the markers it shows, or its type. */
	@SuppressWarnings("unchecked")
	private <T> T shown(String name) throws Exception {
		// getDeclaredField with setAccessible reaches the field whatever its access; the name must
		// match the map class exactly, or NoSuchFieldException fails the test.
		Field field = GoogleMap.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(map);
	}

	private Set<String> markerTitles() throws Exception {
		// A TreeSet sorts the titles and drops duplicates, so the expected string is in
		// alphabetical order.
		Set<String> titles = new TreeSet<String>();
		for (MarkerOptions marker : this.<Map<Marker, MarkerOptions>>shown("markers").values()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	@Test
	public void markersOfTheVisibleStationsFromTheStoreThenTheServerTheMapTypesAndTheInfoWindowNavigates() throws Exception {
		device.setPosition(45.7578, 4.8320); // Relais Bellecour
		device.firstStart(); // SP95
		device.tap("Fermer"); // the ad agent's interstitial
		device.tab(2);
		SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.map);
		map = fragment.getMap();
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		// The midpoint of the visible region must equal the device position to within 1e-3
		// degrees, so the camera was centred on the user.
		assertEquals(45.7578, (visible.southwest.latitude + visible.northeast.latitude) / 2, 1e-3);
		assertEquals(4.8320, (visible.southwest.longitude + visible.northeast.longitude) / 2, 1e-3);
		// Terreaux has only an SP98 price left, Guillotière only E10; Part-Dieu is out of sight
		assertEquals("[Garage de la Guilloti\u00e8re, Garage des Terreaux, Relais Bellecour, Station Perrache, Station Saxe]", markerTitles().toString());

		device.menu("menu_item_satellite");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) shown("mapType"));
		device.menu("menu_item_hybrid");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) shown("mapType"));
		device.menu("menu_item_standard");
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) shown("mapType"));

		// Relais Bellecour's marker stands at the centre, its info window above it
		device.installApp("com.example.maps", "geo");
		device.installApp("com.example.tomtom", "tomtomhome");
		// If no marker matches, icon stays null and the test fails with a NullPointerException
		// when the coordinates are computed.
		Bitmap icon = null;
		for (MarkerOptions marker : this.<Map<Marker, MarkerOptions>>shown("markers").values()) {
			icon = "Relais Bellecour".equals(marker.getTitle()) ? marker.getIcon().getBitmap() : icon;
		}
		View view = fragment.getView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Coordinates are in window space, from the fragment view's location. x is the view centre
		// plus half the icon width. The first touch is half an icon above the centre, on the
		// marker; the second is 4 pixels above the icon's top, on its info window.
		float x = at[0] + view.getWidth() / 2f + icon.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		device.touch(x, y - icon.getHeight() / 2f);
		device.touch(x, y - icon.getHeight() - 4);
		assertTrue(device.screen(), device.screen().contains("[popup]\n  Itin\u00e9raire avec\n"));
		device.tap("TomTom");
		assertEquals("tomtomhome://geo:action=navigateto&lat=45.7578&long=4.832&name=Relais Bellecour", device.started.get(device.started.size() - 1).getDataString());
		device.back();

		// without the server, the stored stations of the new region at once, and the failure
		device.essence.stop();
		// The toast count is read before the move, so exactly one new failure toast can be
		// asserted.
		int toasts = ShadowToast.shownToastCount();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.7606, 4.8595), 14));
		device.settle();
		assertTrue(markerTitles().toString(), markerTitles().contains("Relais Part-Dieu"));
		// Station Perrache dropping out shows that the markers are replaced for the new region,
		// not added to the old ones.
		assertTrue(!markerTitles().contains("Station Perrache"));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Impossible de mettre \u00e0 jour les stations", ShadowToast.getTextOfLatestToast());

		// the app killed in the background, its screen made again from its saved state: the new map shows the stored stations
		device.recreate(true);
		device.tab(2);
		map = ((SupportMapFragment) ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(markerTitles().toString(), markerTitles().contains("Relais Bellecour"));
	}
}
