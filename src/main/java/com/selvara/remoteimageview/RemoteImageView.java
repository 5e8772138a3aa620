/*
 * Only the latest URL set is kept. setUrl stores it and loads it at once unless the view is
 * paused, and onResume loads what is pending. loadPendingUrl clears the URL after handing it to
 * the loader, so each URL loads once.
 */
package com.selvara.remoteimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.net.URL;

/**
 * An ImageView that loads the image of a URL; its listener shows the bitmap. A URL set while the
 * view is paused is loaded when it resumes.
 */
public class RemoteImageView extends ImageView{
	private final RemoteImageLoader loader;
	private URL pendingUrl = null;
	private boolean paused = false;

	public RemoteImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		// Each view has its own loader, but all loaders share ImageLoader's cache and threads.
		loader = new RemoteImageLoader(context);
	}

	public void setListener(RemoteImageListener listener){
		loader.setListener(listener);
	}

	public void setUrl(URL url){
		pendingUrl = url;
		if(!paused){
			loadPendingUrl();
		}
	}

	public void onResume(){
		paused = false;
		loadPendingUrl();
	}

	public void onPause(){
		paused = true;
	}

	private void loadPendingUrl(){
		// A resume with nothing pending does nothing, and a second URL set while paused replaces
		// the first.
		if(pendingUrl != null){
			loader.loadUrl(pendingUrl);
			pendingUrl = null;
		}
	}
}
