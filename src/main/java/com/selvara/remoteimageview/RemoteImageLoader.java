/*
 * Each loadUrl reports the start synchronously on the caller's thread and returns a cached bitmap
 * there too. Otherwise it queues a download on ImageLoader's pool and posts the result or failure
 * through a Handler bound to the main looper.
 */
package com.selvara.remoteimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.remoteimageloader.ImageLoader;

import java.io.IOException;
import java.net.URL;

/**
 * Loads a remote image through the shared ImageLoader and tells its listener, on the main thread;
 * a cached image is given at once.
 */
public class RemoteImageLoader{
	private final Handler mainHandler;
	private RemoteImageListener listener = null;

	public RemoteImageLoader(Context context){
		// The main looper's handler brings download results back to the UI thread.
		mainHandler = new Handler(context.getMainLooper());
	}

	public void setListener(RemoteImageListener listener){
		this.listener = listener;
	}

	public void loadUrl(final URL url){
		// The listener is captured per load, so a later setListener does not redirect a download
		// already running. setListener must come before loadUrl, since the listener is called
		// right away.
		final RemoteImageListener loadListener = listener;
		loadListener.didStartToLoadBitmap();
		Bitmap cached = ImageLoader.getInstance().getCachedBitmap(url);
		if(cached != null){
			loadListener.didEndToLoadBitmap(cached, true);
			return;
		}
		ImageLoader.getInstance().execute(new Runnable(){
			public void run(){
				try{
					final Bitmap bitmap = ImageLoader.getInstance().fetchBitmap(url);
					mainHandler.post(new Runnable(){
						public void run(){
							loadListener.didEndToLoadBitmap(bitmap, false);
						}
					});
				}catch(final HttpFetcherException | IOException e){
					mainHandler.post(new Runnable(){
						public void run(){
							loadListener.didFailToLoadBitmap(e);
						}
					});
				}
			}
		});
	}

	public String stats(){
		return ImageLoader.getInstance().stats();
	}
}
