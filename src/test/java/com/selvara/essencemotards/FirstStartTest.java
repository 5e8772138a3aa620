/*
 * Walks the onboarding from a first launch. A profile is picked in a gallery, then a gas type.
 * Finishing must store the choices on the server under the account's token and mark onboarding
 * done locally. A second launch after backing out must then skip onboarding and open the price
 * list directly, on the same tab.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.onboarding.gastype.GasTypeChoiceActivity;
import com.selvara.essencemotards.onboarding.profile.ProfileChoiceActivity;

/**
 * A new user's first start, from the launcher, on the device against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends DeviceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void onboardingSavesTheProfileAndOpensTheListThenASecondStartGoesStraightThere() {
		device.launch();
		assertEquals(ProfileChoiceActivity.class, device.activity().getClass());
		assertTrue(device.screen().contains("\n  Roadster\n  Elle roule sportif, sur la route comme en ville.\n"));
		// Taps the second gallery item; the screen text changes from the first profile to the
		// second, which shows that the selection moved.
		device.tap("gallery 1");
		assertTrue(device.screen().contains("\n  Baroudeur\n  Il part loin et charg\u00e9, par tous les chemins.\n"));
		device.tap("Suivant");
		assertEquals(GasTypeChoiceActivity.class, device.activity().getClass());
		device.tap("gallery 1");
		assertTrue(device.screen().contains("\n  Sans plomb 95-E10\n"));
		// Onboarding is flagged done only on finishing, not by the earlier choices.
		assertFalse(User.getDefaultUser(app).isOnBoardingDone());
		device.tap("Terminer");

		// The server keys stored profiles by the account's token, so the token is read back from
		// the account store to query it.
		String token = AccountStore.get(app).getUserData(EssenceMotardsAccount.getOauthUserAccount(app).getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);
		assertEquals(Map.of("gas_type", "e10", "biker_type", "baroudeur", "bike_type", "trail", "genre", "male"), device.essence.getProfile(token));
		assertTrue(User.getDefaultUser(app).isOnBoardingDone());
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		assertEquals(1, ((GasPriceActivity) device.activity()).getSelectedTabPosition());

		device.back();
		assertNull(device.activity());
		// The started intents are cleared first, so the count shows that the second launch starts
		// one screen and passes through no onboarding.
		device.started.clear();
		device.launch();
		assertEquals(1, device.started.size());
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		assertEquals(1, ((GasPriceActivity) device.activity()).getSelectedTabPosition());
	}
}
