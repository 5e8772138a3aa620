package com.selvara.essencemotards.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.account.service.EssenceMotardsAuthenticationService;
import com.selvara.essencemotards.commons.EssenceMotardsEnvironment;

import stubserver.EssenceServer;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private EssenceServer server;
	private String outcome;

	@Before
	public void setUp() throws Exception {
		Environment.getInstance().loadCurrentMode(application);
		new EssenceMotardsEnvironment().init(application);
		server = EssenceServer.start(8001);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Logs in as the app does, runs the service the login starts as Android would, and returns what
	 * the listener was told on the main thread.
	 */
	private String login(LoginController controller) throws InterruptedException {
		outcome = null;
		controller.setListener(new LoginController.LoginControllerListener() {
			@Override
			public void didLogin() {
				outcome = "didLogin on main " + (Looper.myLooper() == Looper.getMainLooper());
			}

			@Override
			public void didFailToLogin(String error) {
				outcome = "didFailToLogin " + error;
			}
		});
		controller.login();
		Intent intent = shadowOf(application).getNextStartedService();
		Robolectric.buildService(EssenceMotardsAuthenticationService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 400 && outcome == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return outcome;
	}

	@Test
	public void newDeviceGetsATokenThatTheServerThenAccepts() throws Exception {
		LoginController controller = new LoginController(application);
		assertFalse(controller.isLoggedIn());
		assertEquals("didLogin on main true", login(controller));
		assertTrue(controller.isLoggedIn());
		// the stored token is now checked by a signed ping
		assertEquals("didLogin on main true", login(new LoginController(application)));
		assertTrue(controller.isLoggedIn());
	}

	@Test
	public void refusedTokenIsDroppedButAnUnreachableServerKeepsIt() throws Exception {
		LoginController controller = new LoginController(application);
		login(controller);
		server.stop();
		String error = application.getString(com.selvara.essencemotards.R.string.server_auth_error);
		assertEquals("didFailToLogin " + error, login(controller));
		assertTrue(controller.isLoggedIn());

		server = EssenceServer.start(8001); // a new server knows no token
		assertEquals("didFailToLogin " + error, login(controller));
		assertFalse(controller.isLoggedIn());
	}
}
