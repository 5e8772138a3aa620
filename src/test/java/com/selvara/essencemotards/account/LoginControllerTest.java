/*
 * Logs in twice through one controller, first with the server up and then with it stopped. It
 * checks what the listener hears each time and that the failed second login leaves the controller
 * logged in. The helper clears the shared outcome field before each call, so a listener that never
 * fires shows up as null rather than as the previous result.
 */
package com.selvara.essencemotards.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.essencemotards.DeviceTest;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest extends DeviceTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private String outcome;

	/**
	 * Logs in as the app does, the device running the service the login starts, and returns what
	 * the listener was told on the main thread.
	 */
	private String login(LoginController controller) {
		outcome = null;
		controller.setListener(new LoginController.LoginControllerListener() {
			@Override
			public void didLogin() {
				// Records whether the success callback ran on the main looper, where the test
				// expects it.
				outcome = "didLogin on main " + (Looper.myLooper() == Looper.getMainLooper());
			}

			@Override
			public void didFailToLogin(String error) {
				outcome = "didFailToLogin " + error;
			}
		});
		controller.login();
		// Lets the started service finish before outcome is read.
		device.settle();
		return outcome;
	}

	@Test
	public void anUnreachableServerKeepsTheToken() {
		LoginController controller = new LoginController(application);
		assertEquals("didLogin on main true", login(controller));
		device.essence.stop();
		String error = application.getString(com.selvara.essencemotards.R.string.server_auth_error);
		assertEquals("didFailToLogin " + error, login(controller));
		assertTrue(controller.isLoggedIn());
	}
}
