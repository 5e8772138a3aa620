/*
 * Drives RemoteImageLoader against a NewsServer on port 8002. A first load reports start then
 * loaded, a repeat of the same URL reports start then cached with the same Bitmap, and a missing
 * file reports start then fail. The listener appends to events. waitForEvents idles the main
 * looper while it polls, so listener calls queued there can run.
 */
package com.selvara.remoteimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.selvara.remoteimageloader.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageLoaderTest{
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private Bitmap loaded;
	private NewsServer server;

	@Before
	public void startAsTheApp() throws Exception{
		// The port must match the one in the URLs below.
		server = NewsServer.start(8002);
		// ImageLoader's singleton gets the context before any RemoteImageLoader is made.
		ImageLoader.getInstance().init(context);
	}

	@After
	public void stop(){
		server.stop();
	}

	@Test
	public void loadsAServedImageThenFromTheCacheAndTellsFailures() throws Exception{
		RemoteImageLoader loader = new RemoteImageLoader(context);
		loader.setListener(new RemoteImageListener(){
			public void didStartToLoadBitmap(){
				events.add("start");
			}

			public void didFailToLoadBitmap(Exception e){
				events.add("fail");
			}

			public void didEndToLoadBitmap(Bitmap bitmap, boolean fromCache){
				events.add(fromCache ? "cached" : "loaded");
				loaded = bitmap;
			}
		});
		URL url = new URL("http://localhost:8002/icons/news-icon.png");
		loader.loadUrl(url);
		waitForEvents(2);
		assertEquals(Arrays.asList("start", "loaded"), events);
		assertEquals(32, loaded.getWidth());

		Bitmap first = loaded;
		// There is no wait here, because the cached answer must arrive before loadUrl returns. The
		// four-event assertion right after depends on that.
		loader.loadUrl(url);
		assertEquals(Arrays.asList("start", "loaded", "start", "cached"), events);
		assertSame(first, loaded);

		loader.loadUrl(new URL("http://localhost:8002/icons/missing.png"));
		// Six events in all: the two pairs above plus start and fail for the missing file.
		waitForEvents(6);
		assertEquals(Arrays.asList("start", "fail"), events.subList(4, 6));
	}

	private void waitForEvents(int count) throws InterruptedException{
		// At most 1000 rounds of 10 ms, about ten seconds, after which the count assertion fails
		// the test.
		for(int i = 0; i < 1000 && events.size() < count; i++){
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, events.size());
	}
}
