/*
 * Taps the recommend row in the settings tab and inspects the last started intent. It must be a
 * plain-text send with the app name as subject and a fixed text with the site and store links. It
 * must also carry an image as a stream whose file holds the same bytes as the raw share resource.
 */
package com.selvara.essencemotards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Recommending the app from the settings tab, on the device against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends DeviceTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void theRowSharesTheSubjectTheTextWithItsLinksAndTheAppsImage() throws Exception {
		device.firstStart();
		device.tab(0);
		device.tap("Recommander l'application");

		// The tap starts the send intent itself, so it is the last one started.
		Intent share = device.started.get(device.started.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Essence Motards", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("J'utilise Essence Motards pour trouver le carburant le moins cher autour de moi. Essayez-la !\n\n"
				+ "http://www.essencemotards.example\n\n\nAndroid : http://www.essencemotards.example/android\n\n"
				+ "iPhone : http://www.essencemotards.example/ios\n", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream raw = app.getResources().openRawResource(R.raw.share)) {
			// The stream URI's path is read as a file on disk and compared byte for byte with the
			// resource.
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(Paths.get(image.getPath())));
		}
	}
}
