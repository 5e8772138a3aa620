/*
 * RemoteImageLoader calls didStartToLoadBitmap first, then one of the other two; fromCache tells a
 * cache hit from a download.
 */
package com.selvara.remoteimageview;

import android.graphics.Bitmap;

/**
 * Told on the main thread how the load of a remote image goes.
 */
public interface RemoteImageListener{
	void didStartToLoadBitmap();

	void didFailToLoadBitmap(Exception e);

	void didEndToLoadBitmap(Bitmap bitmap, boolean fromCache);
}
