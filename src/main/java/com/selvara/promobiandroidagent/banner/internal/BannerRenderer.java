/*
 * Builds the banner view for one Media. renderBannerView inflates the promobi_banner layout,
 * downloads the media's banner image with RemoteImageLoader, and on success sets the bitmap on the
 * image button, routes clicks to a MediaActionsHandler and hands the view to the handler. A
 * malformed URL or a failed image load goes to handler.onError instead. Once bannerView is set,
 * later calls do nothing and never call their handler, so each renderer renders at most once.
 */
package com.selvara.promobiandroidagent.banner.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.internal.media.action.MediaActionsHandler;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.remoteimageview.RemoteImageListener;
import com.selvara.remoteimageview.RemoteImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public final class BannerRenderer {

	private Media media = null;
	private View bannerView = null;
	private Context context = null;
	private MediaActionsHandler actionsHandler = null;

	public BannerRenderer(Media media, Context context) {
		this.media = media;
		this.context = context;
		// The actions handler is built up front, so dismiss works whether or not rendering has
		// happened.
		this.actionsHandler = new MediaActionsHandler(media, context);
	}

	public final void renderBannerView(final BannerRendererHandler handler) {

		if (this.bannerView == null) {

			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflating with a null parent means the layout root's layout params are not applied
			// until the host attaches the view.
			this.bannerView = inflater.inflate(R.layout.promobi_banner, null);

			String bannerUrlString = this.media.getBannerUrl(context);

			try {
				// A null or unparsable banner URL throws MalformedURLException here and ends in
				// handler.onError.
				URL url = new URL(bannerUrlString);
				// create the loader
				RemoteImageLoader loader = new RemoteImageLoader(context);

				loader.setListener(new RemoteImageListener() {
					// empty cases
					@Override
					public final void didStartToLoadBitmap() {
						// do nothing
					}

					@Override
					public final void didFailToLoadBitmap(Exception error) {
						Log.e(this.getClass().getName(), "Fetch image without any data...");
						if (handler != null)
							handler.onError(error);
					}

					// good case
					@Override
					public final void didEndToLoadBitmap(Bitmap bitmap, boolean isCache) {
						Log.d(this.getClass().getName(), "Got the image data...");

						// button image
						ImageButton bannerImageButton = (ImageButton) bannerView.findViewById(R.id.image_banner_button);
						bannerImageButton.setOnClickListener(actionsHandler);
						bannerImageButton.setImageBitmap(bitmap);

						// pass it to handler
						if (handler != null)
							handler.onSuccess(bannerView);
					}
				});

				// load the image url
				loader.loadUrl(url);

			} catch (MalformedURLException e) {
				Log.e(this.getClass().getName(), "Cannot parse sponsor retina banner path as url; e=" + e.getLocalizedMessage());
				if (handler != null)
					handler.onError(e);
			}
		}
	}

	public final void dismiss() {
		// Delegates to the MediaActionsHandler that was built for this media in the constructor.
		this.actionsHandler.dismiss();
	}

	public interface BannerRendererHandler {

		void onSuccess(View view);

		void onError(Throwable throwable);
	}
}
