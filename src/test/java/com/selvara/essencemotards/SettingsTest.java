/*
 * Starts as a Roadster with SP95 and checks the settings rows' labels and icons. It then changes
 * the profile and gas type through their choice screens, each reached from a row and left by home
 * or back. Leaving must save the choices both locally and on the server under the account token.
 * The list and map must follow: the list shows the SP98 price and the Relais Bellecour marker is
 * drawn differently. Native graphics mode gives marker bitmaps real pixels, so sameAs can tell
 * them apart.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.onboarding.gastype.GasTypeChoiceActivity;
import com.selvara.essencemotards.onboarding.profile.ProfileChoiceActivity;

/**
 * The settings tab's profile and gas rows, from the launcher, on the device against the stand-ins;
 * the map's markers are drawn, to see them follow the gas type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends DeviceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private int icon(String id) {
		// The icon is identified by the resource id its drawable was created from.
		return shadowOf(((ImageView) device.find(id)).getDrawable()).getCreatedFromResId();
	}

	/** The image of Relais Bellecour's marker on the map. */
	@SuppressWarnings("unchecked")
	private Bitmap bellecourMarker() throws Exception {
		GoogleMap map = ((SupportMapFragment) ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		for (MarkerOptions marker : ((Map<Marker, MarkerOptions>) markers.get(map)).values()) {
			if ("Relais Bellecour".equals(marker.getTitle())) {
				return marker.getIcon().getBitmap();
			}
		}
		// Returns null when no marker has that title, so a missing marker fails assertNotNull
		// later.
		return null;
	}

	@Test
	public void theRowsShowTheProfileAndGasTypeAndTheirScreensSaveOnLeavingThenListAndMapFollow() throws Exception {
		device.setPosition(45.7578, 4.8320);
		device.firstStart(); // Roadster, SP95
		device.tap("Fermer"); // the ad agent's interstitial
		// The marker image before any change is the baseline for the final comparison.
		Bitmap marker = bellecourMarker();
		device.tab(0);
		assertTrue(device.screen().contains("\n  Mon profil\n  Roadster\n  Mon carburant\n  SP-95\n"));
		assertEquals(R.drawable.settings_roadster_icn_30x30, icon("profile_imageview"));
		assertEquals(R.drawable.settings_gaschoice_icn_30x30, icon("gas_choice_imageview"));

		device.tap("profile");
		assertEquals(ProfileChoiceActivity.class, device.activity().getClass());
		// Opened from settings, the choice screens show no Suivant or Terminer button, unlike
		// during onboarding.
		assertFalse(device.screen().contains("Suivant"));
		device.tap("gallery 2"); // Urbain
		// The profile screen is left with the action bar's home item and the gas screen with back;
		// both ways must save.
		device.menu("home");
		device.tab(0);
		device.tap("gas_choice");
		assertEquals(GasTypeChoiceActivity.class, device.activity().getClass());
		assertFalse(device.screen().contains("Terminer"));
		device.tap("gallery 2"); // SP98
		device.back();

		assertEquals(GasPriceActivity.class, device.activity().getClass());
		assertTrue(device.screen().contains("\n  Mon profil\n  Urbain\n  Mon carburant\n  SP-98\n"));
		assertEquals(R.drawable.settings_urbain_icn_30x30, icon("profile_imageview"));
		// The local user and the server profile must both hold the new choices.
		User user = User.getDefaultUser(app);
		assertEquals(GasTypeEnum.SP98, user.getPreferedGasType());
		assertEquals("urbain", user.getUserProfile().getBikerType());
		String token = AccountStore.get(app).getUserData(EssenceMotardsAccount.getOauthUserAccount(app).getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);
		assertEquals(Map.of("gas_type", "sp98", "biker_type", "urbain", "bike_type", "scooter", "genre", "male"), device.essence.getProfile(token));

		device.tab(1);
		// The list row now shows the SP98 price for the station at the device position, 0.0 km
		// away.
		assertTrue(device.screen().contains("\n  Relais Bellecour\n  Lyon\n  0.0\n  km\n  1.949 \u20ac\n  SP-98\n"));
		Bitmap shown = bellecourMarker();
		assertNotNull(shown);
		// The marker must have been redrawn for the new gas type, not kept as it was.
		assertFalse(marker.sameAs(shown));
	}
}
