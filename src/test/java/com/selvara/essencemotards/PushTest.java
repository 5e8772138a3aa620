/*
 * Checks push handling after a first start. The device's messaging registration must reach the
 * news service. A pushed message must post a notification with the app's small icon, its title and
 * the message as text, and opening it must bring the main screen to the settings tab. Both cases
 * are covered: an activity still open, which is reused, and no activity, where a new one is
 * created.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.essencemotards.gasprice.GasPriceActivity;

/**
 * A news push message, on the device against the stand-ins: its notification opens the main screen
 * on the settings tab, the one already open or a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends DeviceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The cast holds only while the main screen is the current activity.
	 */
	private int selectedTab() {
		return ((GasPriceActivity) device.activity()).getSelectedTabPosition();
	}

	@Test
	public void theRegistrationReachesTheNewsServiceAndTheNotificationShowsTheAppsIconAndTitleAndOpensTheSettingsTab() throws Exception {
		device.firstStart();
		// the messaging service's registration, told to the news service
		assertEquals(Set.of("com.selvara.android.essencemotards/device-" + app.getPackageName()), device.news.getRegistrations());
		Activity main = device.activity();
		assertEquals(1, selectedTab());

		device.push("Une nouvelle station");
		// Only one notification exists at this point, so index 0 is the pushed one.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(R.drawable.actionbar_icon_37x35, notification.getSmallIcon().getResId());
		assertEquals("Essence Motards : nouvelle actualit\u00e9", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Une nouvelle station", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		device.openNotification();
		// assertSame proves the open activity is reused, with its tab switched from the list at 1
		// to settings at 0.
		assertSame(main, device.activity());
		assertEquals(0, selectedTab());

		device.back();
		assertNull(device.activity());
		device.push("Une autre station");
		device.openNotification();
		assertNotSame(main, device.activity());
		assertEquals(GasPriceActivity.class, device.activity().getClass());
		assertEquals(0, selectedTab());
	}
}
