/*
 * Full-screen activity that shows one interstitial media, looked up by the identifier in the
 * launching intent. It finishes at once when the media is missing or not of interstitial type,
 * when its image URL cannot be parsed, or when the image fails to load. Once the image arrives,
 * taps go to MediaActionsHandler. A timer then closes the screen after the media duration unless
 * the actions handler reports itself visible. Print and cancel outcomes go to the agent's campaign
 * controller, and the ManagedObjectContext follows resume and pause.
 */
package com.selvara.promobiandroidagent.interstitial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.internal.media.action.MediaActionsHandler;
import com.selvara.promobiandroidagent.interstitial.internal.InterstitialController;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.remoteimageview.RemoteImageListener;
import com.selvara.remoteimageview.RemoteImageLoader;
import com.selvara.supportlibrary.support.sherlock.BaseActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class InterstitialRendererActivity extends BaseActivity {
	
	// Default duration in millis
	private final static long DEFAULT_DURATION = 4000;
	
	/**
	 * The extra is read and cast as a String, so senders must put the identifier as a String
	 * value.
	 */
	public final static String EXTRA_MEDIA_IDENTIFIER = "com.selvara.promobiandroidagent.interstitials.InterstitialRendererActivity.EXTRA_MEDIA_IDENTIFIER";
	
	// Data ─────────────────────────────────────────────────────────────────────
	private Media media = null;
	private MediaActionsHandler actionsHandler = null;
	private ManagedObjectContext moc = null;
	
	// Lifecycle ────────────────────────────────────────────────────────────────
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView, which comes
		// later in the else branch.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// get model
		final DataModel dataModel = DataModelManager.getInstance().getDataModel("promobi", this.getApplicationContext());
		this.moc = new ManagedObjectContext(this.getApplicationContext(), dataModel);
        
		// extract data
		if(this.getIntent() != null && this.getIntent().getExtras() != null) {
			final String mediaId = (String) this.getIntent().getExtras().get(EXTRA_MEDIA_IDENTIFIER);
			// Without intent extras this lookup is skipped, media stays null, and the next check
			// closes the activity.
			this.media = Media.getByIdentifier(this.moc, mediaId);
		}
		
		// print or close ?
		if(this.media == null || this.media.getMediaTypeEnum() != Media.MediaTypeEnum.INTERSTITIAL) {
     		// cannot display required media : close
     		Log.e(this.getClass().getName(), "Cannot display interstitial with given media: " + this.media);
     		// finish() does not return from onCreate; only the else branch keeps the setup below
     		// from running.
     		this.finish();
     	}
		else {
	     	this.actionsHandler = new MediaActionsHandler(this.media, this);
	     	this.actionsHandler.setListener(new MediaActionsHandler.MediaActionsHandlerListener() {
				
				@Override
				public void didCancel() {
					// Lets the actions handler close the interstitial when the user cancels inside
					// it.
					InterstitialRendererActivity.this.finish();
				}
			});
        	// content view
        	this.setContentView(R.layout.promobi_interstitial_screen);
             	
        	final View closeButton = this.findViewById(R.id.close_button);
        	closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel is reported before finish, so each close-button tap sends one CANCEL
					// report.
					PromobiAgent.getInstance().getCampaignController().reportMediaInteraction(InterstitialRendererActivity.this.media, ReportTypeEnum.CANCEL);
		     		InterstitialRendererActivity.this.finish();
				}
			});
	     	     	
	     	// Banner image view
	     	final ImageButton imageButton = (ImageButton) this.findViewById(R.id.image_button);
	     	
     		// Load banner image
     		final String bannerUrlString = this.media.getInterstitialUrl(this);
     		try {
     			final URL url = new URL(bannerUrlString);
	     		final RemoteImageLoader loader = new RemoteImageLoader(this);
	     		loader.setListener(new RemoteImageListener() {

					@Override
					public final void didStartToLoadBitmap() { /* NOOP */ }

					@Override
					public final void didFailToLoadBitmap(Exception e) {
						Log.e(getClass().getName(), "Cannot fetch interstitial image with given media: " + InterstitialRendererActivity.this.media);
						// close
						InterstitialRendererActivity.this.finish();
					}

					@Override
					public final void didEndToLoadBitmap(Bitmap bitmap, boolean cached) {
						Log.d(getClass().getName(), "Got the interstitial image data...: " + "stats: " + loader.stats());
						// bitmap
						imageButton.setOnClickListener(InterstitialRendererActivity.this.actionsHandler);
						imageButton.setImageBitmap(bitmap);
						// delay: whole seconds of the media duration
						final long duration;
						if(InterstitialRendererActivity.this.media.getDuration() != null && InterstitialRendererActivity.this.media.getDuration().doubleValue() > 0) {
							// Example: a duration of 2.7 gives longValue 2 and a 2000 ms delay,
							// while 0.5 passes the check but gives 0 ms. A null, zero or negative
							// duration gives DEFAULT_DURATION, 4000 ms.
							duration = InterstitialRendererActivity.this.media.getDuration().longValue() * 1000;
						}
						else {
							duration = DEFAULT_DURATION;
						}
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// The activity finishes only when actionsHandler.isVisible() is
								// false; otherwise the timer leaves it open.
								if(!InterstitialRendererActivity.this.actionsHandler.isVisible()) {
									InterstitialRendererActivity.this.finish();
								}
							}
							
						}, duration);
					}
				});
	     		loader.loadUrl(url);
				
     		} catch (MalformedURLException e) {
     			Log.e(this.getClass().getName(), "Cannot parse media interstitial path as url; e=" + e.getLocalizedMessage());
				// Returning here skips the print report and the last-print-time update below.
				this.finish();
				return;
     		}
	     	
	     	// Report media printed
     		this.media.markAsPrinted(this);
			// Reset time
			InterstitialController.updateLastPrintTime(this);
			// report app printed media
			PromobiAgent.getInstance().getCampaignController().reportMediaInteraction(this.media, ReportTypeEnum.PRINT);
     	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The data context runs only while the activity is in the foreground: it is started here
		// and stopped in onPause.
		if(this.moc != null) {
			this.moc.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(this.moc != null) {
			this.moc.stop();
		}
		// Because this also runs on every pause, the last print time is refreshed when the
		// interstitial leaves the foreground as well as when it is shown.
		InterstitialController.updateLastPrintTime(this);
	}

}
