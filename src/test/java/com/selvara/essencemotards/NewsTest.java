/*
 * Follows the news list in the settings tab. A failed first load shows a toast and no entries, and
 * a connectivity broadcast retries once the service is up; the entries then show newest first, all
 * unread. Opening one shows its details and the image from the service, records a read mark on the
 * service and clears its unread state. A refresh with the service down keeps the entries, and
 * opening an entry id that is not stored closes the detail screen back to the main screen.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.news.NewsDetailsActivity;
import com.selvara.remoteimageview.RemoteImageLayout;

import stubserver.NewsServer;

/**
 * The news of the settings tab and an entry's screen, from the launcher, on the device against the
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the device's screen, where the three entries show
public class NewsTest extends DeviceTest {
	/** The news row at this position of the list (the header is 0) is marked unread. */
	private boolean unread(int row) {
		ListView list = (ListView) device.find("list");
		// ListView children exist only for visible rows, so the adapter position is offset by the
		// first visible position; a row off screen gives null and a NullPointerException.
		return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.newskit_entry_cell_icon).isSelected();
	}

	@Test
	public void theEntriesComeWithTheConnectionNewestFirstATapShowsOneAndMarksItReadAndTheHeaderRefreshes() throws Exception {
		device.news.stop();
		device.firstStart();
		device.tab(0);
		assertEquals("Impossible de mettre \u00e0 jour les news !", ShadowToast.getTextOfLatestToast());
		assertFalse(device.screen().contains("Bienvenue dans Essence Motards"));

		// the service back, the connection's broadcast sends the failed request again
		device.news = NewsServer.start(8002);
		// A sticky broadcast is also delivered to receivers that register after it is sent.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.settle();
		String screen = device.screen();
		assertTrue(screen, screen.matches("(?s).*\n  Actualit\u00e9s\n  Actualiser\n  Le E10 dans la liste\n  01 Apr 2014 - [^\n]*\n  La carte des stations\n  01 Feb 2014 - [^\n]*\n"
				+ "  Bienvenue dans Essence Motards\n  01 Jan 2014 - .*"));
		assertTrue(unread(1) && unread(2) && unread(3));

		device.tap("Le E10 dans la liste");
		assertEquals(NewsDetailsActivity.class, device.activity().getClass());
		screen = device.screen();
		assertTrue(screen, screen.matches("(?s)\\[NewsDetailsActivity\\]\n  Le E10 dans la liste\n  01 Apr 2014 - [^\n]*\n  Les prix du E10 sont maintenant affich\u00e9s.\n  Actualit\u00e9s\n.*"));
		// the entry's icon, from the news service, in place of the launcher's
		ImageView icon = ((RemoteImageLayout) device.activity().findViewById(R.id.newskit_entry_cell_icon)).getImageView();
		assertNotEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The single read mark is the opened entry's id, so the other two entries stay unmarked on
		// the service.
		assertEquals(Set.of("com.selvara.android.essencemotards/3"), device.news.getReadMarks());

		device.back();
		// Back on the list, only the opened entry's row has lost its unread state.
		assertTrue(!unread(1) && unread(2) && unread(3));

		// without the service, the header's refresh fails and the entries stay
		device.news.stop();
		int toasts = ShadowToast.shownToastCount();
		// Tapping the header is what refreshes; exactly one new toast, the failure, is expected.
		device.tap("news_header");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(device.screen().contains("\n  Le E10 dans la liste\n"));

		// an entry no longer stored: its screen closes at once
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class)
				.putExtra(NewsDetailsActivity.EXTRA_SELECTED_ENTRY_ID, "com.selvara.android.essencemotards/9").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		device.settle();
		assertEquals(GasPriceActivity.class, device.activity().getClass());
	}
}
