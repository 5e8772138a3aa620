/*
 * Checks two login paths. With the app's server down, a first start lands on the login screen's
 * error and retry button, and retrying once the server is back leads to the price list. Then, with
 * a server that no longer knows the stored token, a relaunch goes from the main screen to login
 * and back, and ends with a new token.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;

import stubserver.EssenceServer;

/**
 * The login screen, from the launcher, on the device against the app's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest extends DeviceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private String token() {
		return AccountStore.get(app).getUserData(EssenceMotardsAccount.getOauthUserAccount(app).getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);
	}

	private List<String> startedScreens() {
		List<String> screens = new ArrayList<String>();
		for (Intent intent : device.started) {
			// Short class names are relative to the app package, hence the leading dot in the
			// expected list.
			screens.add(intent.getComponent().getShortClassName());
		}
		return screens;
	}

	@Test
	public void loginScreenRetriesAfterAFailureAndARefusedTokenSendsTheMainScreenBackToIt() throws Exception {
		// Stopping the server before firstStart makes the login request fail.
		device.essence.stop();
		device.firstStart();
		assertEquals("[LoginActivity]\n  Impossible de vous identifier aupr\u00e8s du serveur\n  R\u00e9essayer\n  Essence Motards\n", device.screen());
		device.essence = EssenceServer.start(8001);
		device.tap("R\u00e9essayer");
		assertTrue(device.screen().startsWith("[GasPriceActivity]\n"));

		// The token from the first login is kept to check that the second login replaced it.
		String refused = token();
		device.essence.stop();
		device.essence = EssenceServer.start(8001); // knows no token
		device.back();
		device.started.clear();
		device.launch();
		assertEquals(List.of(".gasprice.GasPriceActivity", ".account.ui.LoginActivity", ".gasprice.GasPriceActivity"), startedScreens());
		assertTrue(device.screen().startsWith("[GasPriceActivity]\n"));
		assertNotEquals(refused, token());
	}
}
