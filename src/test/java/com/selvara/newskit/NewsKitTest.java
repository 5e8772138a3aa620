package com.selvara.newskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.commons.EssenceMotardsEnvironment;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.modelwebclient.remote.objectcontrollers.RemoteUpdateHandler;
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
import java.util.Arrays;
import java.util.List;

import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class NewsKitTest{
	private static final String BUNDLE_ID = "com.selvara.android.essencemotards";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final List<RippleError> errors = new ArrayList<RippleError>();
	private NewsServer server;

	@Before
	public void startAsTheApp() throws Exception{
		server = NewsServer.start(8002);
		Environment.getInstance().loadCurrentMode(context);
		new EssenceMotardsEnvironment().init(context);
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
	public void remoteListFillsTheLiveListNewestFirstAndStoresIt() throws Exception{
		NewsFeedArrayController controller = controller();
		List<NewsEntry> list = controller.getArrangedObjects();
		controller.remoteList();
		waitForCompletions(1);

		assertEquals(Arrays.asList("begin", "end", "complete"), events);
		assertNull(errors.get(0));
		assertSame(list, controller.getArrangedObjects());
		assertEquals(Arrays.asList("3", "2", "1"), identifiers(list));
		assertEquals("http://localhost:8002/icons/news-icon.png", list.get(0).getIconURL());

		NewsFeedArrayController local = controller();
		local.localFetch();
		assertEquals(Arrays.asList("3", "2", "1"), identifiers(local.getArrangedObjects()));
		assertEquals("Le E10 dans la liste", local.getArrangedObjects().get(0).getEntryTitle());
	}

	@Test
	public void failedListKeepsTheEntriesAndWaitsForTheConnectionWhenAsked() throws Exception{
		NewsFeedArrayController controller = controller();
		controller.remoteList();
		waitForCompletions(1);
		server.stop();

		controller.remoteList();
		waitForCompletions(2);
		assertNotNull(errors.get(1));
		assertEquals(3, controller.getArrangedObjects().size());
		// not held back without the delay: the connection's return sends nothing
		server = NewsServer.start(8002);
		controller.getConnectivityReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(6, events.size());

		server.stop();
		controller.setDelayListRequestsOnConnectionError(true);
		controller.remoteList();
		waitForCompletions(3);
		assertNotNull(errors.get(2));
		// held back: sent again once a connection is there
		server = NewsServer.start(8002);
		controller.getConnectivityReceiver().onReceive(context,
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals(9, events.size());
		controller.getConnectivityReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForCompletions(4);
		assertNull(errors.get(3));
	}

	@Test
	public void markedEntryIsStoredReadToldToTheServiceAndStaysReadAfterARefresh() throws Exception{
		NewsFeedArrayController controller = controller();
		controller.remoteList();
		waitForCompletions(1);

		NewsEntry entry = NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper().getEntryDao().queryForId("2");
		new NewsClient(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper()).markEntryAsRead(entry, null);
		assertTrue(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper().getEntryDao().queryForId("2").isRead());
		for(int i = 0; i < 1000 && !server.getReadMarks().contains(BUNDLE_ID + "/2"); i++){
			Thread.sleep(10);
		}
		assertTrue(server.getReadMarks().contains(BUNDLE_ID + "/2"));

		controller.remoteList();
		waitForCompletions(2);
		List<NewsEntry> list = controller.getArrangedObjects();
		assertTrue(list.get(1).isRead());
		assertFalse(list.get(0).isRead());
	}

	private NewsFeedArrayController controller(){
		NewsFeedArrayController controller = new NewsFeedArrayController(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper(), context);
		controller.setUpdateHandler(new RemoteUpdateHandler(){
			public void willBeginUpdate(){
				events.add("begin");
			}

			public void didEndUpdate(){
				events.add("end");
			}
		});
		controller.setListCompletionBlock((results, error) -> {
			events.add("complete");
			errors.add(error);
		});
		return controller;
	}

	private void waitForCompletions(int count) throws InterruptedException{
		for(int i = 0; i < 1000 && errors.size() < count; i++){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, errors.size());
	}

	private static List<String> identifiers(List<NewsEntry> entries){
		List<String> identifiers = new ArrayList<String>();
		for(NewsEntry entry : entries){
			identifiers.add(entry.getIdentifier());
		}
		return identifiers;
	}
}
