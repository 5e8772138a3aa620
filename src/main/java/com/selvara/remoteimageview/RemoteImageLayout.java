/*
 * Stacks a RemoteImageView filling the frame under a centered ProgressBar that starts hidden. The
 * layout installs itself as the image view's listener. The spinner shows when a load starts and
 * hides when it ends or fails; a failure is only logged, and a loaded bitmap is put in the view.
 * setUrl, onResume and onPause pass through to the image view, so the host must forward its
 * lifecycle calls.
 */
package com.selvara.remoteimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvara.logutils.Log;

import java.net.URL;

/**
 * A remote image view with a progress indicator over it while its image loads; the loaded bitmap
 * replaces what the view showed.
 */
public class RemoteImageLayout extends FrameLayout{
	private final RemoteImageView imageView;
	private final ProgressBar progressBar;

	public RemoteImageLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		// With null attributes, the layout's own XML attributes are not applied to the inner image
		// view.
		imageView = new RemoteImageView(context, null);
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(GONE);
		// Added first, so the image is drawn under the progress bar.
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		imageView.setListener(new RemoteImageListener(){
			public void didStartToLoadBitmap(){
				progressBar.setVisibility(VISIBLE);
			}

			public void didFailToLoadBitmap(Exception e){
				progressBar.setVisibility(GONE);
				// On failure the view keeps the image it showed before.
				Log.w(RemoteImageLayout.class.getName(), "cannot load the image: " + e.getLocalizedMessage());
			}

			public void didEndToLoadBitmap(Bitmap bitmap, boolean fromCache){
				progressBar.setVisibility(GONE);
				imageView.setImageBitmap(bitmap);
			}
		});
	}

	public ImageView getImageView(){
		return imageView;
	}

	public void setUrl(URL url){
		imageView.setUrl(url);
	}

	public void onResume(){
		imageView.onResume();
	}

	public void onPause(){
		imageView.onPause();
	}
}
