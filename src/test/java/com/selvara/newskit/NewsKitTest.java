/*
 * Starts a local news server and the news kit the way the app does. It then fetches the feed
 * twice, marking an entry read in between, and checks that the mark survives the refresh. The
 * completion block records each completion's error, even a null one, so the number of recorded
 * entries tells how many fetches have finished. Setup order matters: the environment is loaded and
 * the app environment set up before the kit's entry point, and the mapper workers come last. stop
 * destroys the kit before the server goes down.
 */
package com.selvara.newskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.commons.EssenceMotardsEnvironment;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.mappers.NewsKitMapperWorkersEntryPoint;
import com.selvara.newskit.list.NewsFeedArrayController;
import com.selvara.newskit.remote.NewsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class NewsKitTest{
	private static final String BUNDLE_ID = "com.selvara.android.essencemotards";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<RippleError> errors = new ArrayList<RippleError>();
	private NewsServer server;

	@Before
	public void startAsTheApp() throws Exception{
		server = NewsServer.start(8002);
		Environment.getInstance().loadCurrentMode(context);
		new EssenceMotardsEnvironment().init(context);
		// Set before init, so the kit starts in GCM push mode.
		NewsClient.pushMode = NewsClient.PushMode.GCM;
		NewsKitEntryPoint.getInstance().init(context, BUNDLE_ID, "YOUR_GCM_SENDER_ID", null);
		NewsKitMapperWorkersEntryPoint.getInstance().init();
	}

	@After
	public void stop(){
		NewsKitEntryPoint.getInstance().destroy();
		server.stop();
	}

	@Test
	public void anEntryMarkedReadStaysReadAfterARefresh() throws Exception{
		NewsFeedArrayController controller = controller();
		controller.remoteList();
		waitForCompletions(1);

		// Entry 2 from the first fetch is marked read through a client that shares the kit's
		// database helper.
		NewsEntry entry = NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper().getEntryDao().queryForId("2");
		new NewsClient(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper()).markEntryAsRead(entry, null);
		controller.remoteList();
		waitForCompletions(2);
		List<NewsEntry> list = controller.getArrangedObjects();
		// After the refresh, index 1 holds the marked entry, and index 0, never marked, stays
		// unread.
		assertTrue(list.get(1).isRead());
		assertFalse(list.get(0).isRead());
	}

	private NewsFeedArrayController controller(){
		NewsFeedArrayController controller = new NewsFeedArrayController(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper(), context);
		// Records the error of every completion, null on success, so the list's size counts
		// completions.
		controller.setListCompletionBlock((results, error) -> errors.add(error));
		return controller;
	}

	private void waitForCompletions(int count) throws InterruptedException{
		// At most 1000 rounds of 10 ms, about ten seconds, each idling the main looper so that
		// posted completions run; the assert then fails if the count was not reached.
		for(int i = 0; i < 1000 && errors.size() < count; i++){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, errors.size());
	}
}
