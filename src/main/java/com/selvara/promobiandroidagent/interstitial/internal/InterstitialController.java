/*
 * Decides when a full-screen interstitial may be shown and shows it, either from the agent's own
 * inventory or, as a fallback, from AdMob. start() checks a five-minute throttle stored in
 * SharedPreferences, then registers a listener on the agent's InterstitialManager and asks it to
 * start updating. When the manager reports a media, its image is downloaded, and once the bitmap
 * arrives InterstitialRendererActivity is started with the media identifier and the controller
 * stops itself. When the manager reports a failure, an AdMob interstitial is requested under a
 * second throttle. Each throttle keeps its timestamp in its own preferences file, keyed by the
 * package name.
 */
package com.selvara.promobiandroidagent.interstitial.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.ads.mediation.inmobi.InMobiAdapterExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.interstitial.InterstitialRendererActivity;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.remoteimageview.RemoteImageListener;
import com.selvara.remoteimageview.RemoteImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class InterstitialController {
	
	/**
	 * nombre de millisecondes minimum entre deux impressions
	 */
	private static final long DELAY_BETWEEN_PRINTS = 300000;
	
	private Context context = null;
	
	/**
	 * Guards start() and stop() so that the listener registration and the manager updating happen
	 * once per cycle.
	 */
	private boolean started = false;
	
	/**
	 * Kept in a field so adMobListener can call show() on the same instance that loaded the ad.
	 */
	private InterstitialAd interstitial = null;
	
	public InterstitialController(Context context){
		this.context = context;
	}
	
	public void start() {
		if (started == false) {
			// When the throttle refuses, started stays false, so a later start() call can try
			// again.
			if (canPrint() == false) {
				Log.w(getClass().getName(),
						"Cannot print an interstitial right now, we already printed one a moment ago");
			} else {
				this.started = true;
				// The listener must be set before startUpdating, because the manager may report a
				// failure synchronously inside that call (no GPS); set afterwards, that report
				// would be lost.
				PromobiAgent.getInstance().getInterstitialManager().setListener(this.managerListener);
				PromobiAgent.getInstance().getInterstitialManager().startUpdating();
			}
		}
	}
	
	public void stop() {
		if(started==true){
			this.started = false;
			// The listener is cleared first so that callbacks arriving after stop no longer reach
			// this controller.
			PromobiAgent.getInstance().getInterstitialManager().setListener(null);
			PromobiAgent.getInstance().getInterstitialManager().stopUpdating();
			Log.d(getClass().getName(), "Interstitial controller did stop");
		}
	}
	
	private void launchInterstitialRendererActivity(final Media media) {
		// A null media or any media type other than INTERSTITIAL is only logged, and the
		// controller stays started.
		if (media == null || media.getMediaTypeEnum() != Media.MediaTypeEnum.INTERSTITIAL) {
			Log.e(getClass().getName(), "cannot start interstitial activity with given media: " + media);
		} else {
			String mediaInterstitialUrlString = media.getInterstitialUrl(this.context);
			try {
				URL mediaInterstitialUrl = new URL(mediaInterstitialUrlString);
				// The activity is launched only after the image has loaded (from network or
				// cache); only the media identifier is passed on, not the bitmap.
				RemoteImageLoader loader = new RemoteImageLoader(this.context);
				loader.setListener(new RemoteImageListener() {
					
					@Override
					public void didStartToLoadBitmap() {
					}

					@Override
					public void didFailToLoadBitmap(Exception exception) {
						Log.e(getClass().getName(), "cannot fetch interstitial image with given media: " + media);
					}

					@Override
					public void didEndToLoadBitmap(Bitmap bitmap,
							boolean isResponseFromCache) {
						Intent intent = new Intent(InterstitialController.this.context, InterstitialRendererActivity.class);
						// Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called
						// from a context that is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(InterstitialRendererActivity.EXTRA_MEDIA_IDENTIFIER, media.getIdentifier());
						try {
							InterstitialController.this.context.startActivity(intent);
							// stop() runs only after startActivity succeeds; if it throws, the
							// controller remains started.
							InterstitialController.this.stop();
						} catch (Exception e) {
							Log.e(getClass().getName(), "Interstitial activity failed to load: " + e.getLocalizedMessage());
						}
					}
				});
				loader.loadUrl(mediaInterstitialUrl);
			} catch (MalformedURLException e) {
				Log.e(getClass().getName(), "Cannot parse media interstitial path as url; e=" + e.getLocalizedMessage());
			}
		}
	}
	
	private final InterstitialManager.InterstitialManagerListener managerListener = new InterstitialManager.InterstitialManagerListener() {

		@Override
		public void didLoadInterstitial(final Media media) {
			launchInterstitialRendererActivity(media);
		}

		@Override
		public void didFailToLoadInterstitial(Exception e) {
			Log.e(getClass().getName(), "didFailToLoadInterstitial: " + e);
			// Every manager failure (no GPS, GPS timeout, agent not ready, empty or failed
			// listing) leads to an AdMob attempt.
			loadAdmobInterstitial();
		}
	};
	
	/**
	 * nom du fichier de persistence
	 */
	private static final String PREFS_NAME = "com.selvara.promobiandroidagent.print_throttling";
	
	/**
	 * return true iff the time elapsed since the last print is greater than {@link #DELAY_BETWEEN_PRINTS}
	 */
	private final boolean canPrint(){
		SharedPreferences settings = this.context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Date now = new Date();
		long now_millisecond = now.getTime();
		// The default of 0 means nothing has been printed yet, so the check passes.
		long last_print_millisecond = settings.getLong(this.context.getApplicationContext().getPackageName(), 0);
		
		// Example: with the last print at 1,000,000 and now at 1,300,000, the comparison 1,300,000
		// > 1,300,000 is false; one more millisecond is needed.
		return now_millisecond>(last_print_millisecond + DELAY_BETWEEN_PRINTS);
	}
	
	/**
	 * update the persisted timeStamp
	 * @param context
	 */
	public static final void updateLastPrintTime(Context context){
		// The application context is used so that the same preferences file and key as canPrint
		// are reached from any caller's context.
		Date now = new Date(); 
		long now_millisecond = now.getTime();
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(context.getApplicationContext().getPackageName(), now_millisecond);
		// commit() writes synchronously, so a canPrint call right afterwards sees the new
		// timestamp.
		editor.commit();
	}
	
	/**
	 * load an interstitial through ADMOB if there is the associated configuration in PromoBi
	 */
	private void loadAdmobInterstitial(){
		if (shouldPrintAdMob() == false) {
			Log.d(getClass().getName(), "does not print admob interstitial, delay too short or configuration invalid");
		} else {
			String unitId = PromobiAgent.getInstance().getAdmobInterstitialUnitId();
			// The ad is only built when the context is an Activity; otherwise nothing happens and
			// nothing is logged.
			if (unitId != null && context != null && context instanceof Activity) {
				interstitial = new InterstitialAd(this.context);
				interstitial.setAdUnitId(unitId);
				interstitial.setAdListener(adMobListener);
				
				InMobiAdapterExtras extras = new InMobiAdapterExtras();
				extras.setLocationInquiryAllowed(true);
				
				AdRequest adRequest = new AdRequest.Builder()
					.addNetworkExtras(extras)
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
				
				interstitial.loadAd(adRequest);
			}
		}
	}
	
	private final AdListener adMobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			// The ad is shown as soon as it loads, and both timestamps are recorded, so the next
			// start() also waits five minutes.
			interstitial.show();
			updateAdmobLastPrintTime();
			updateLastPrintTime(context);
		}
	};
	

	/**
	 * nom du fichier de persistence
	 */
	private static final String ADMOB_PREFS_NAME = "com.selvara.promobiandroidagent.admob.print_throttling";
	
	/**
	 * return true iff an AdMob configuration exists and the time elapsed since the last AdMob print
	 * is greater than the configured throttling duration
	 */
	private final boolean shouldPrintAdMob(){
		// A null unit id means no AdMob configuration; the result is then false without reading
		// the preferences.
		boolean hasConfiguration = (PromobiAgent.getInstance().getAdmobInterstitialUnitId()!=null);
		
		if(hasConfiguration==true){
			SharedPreferences settings = this.context.getApplicationContext().getSharedPreferences(ADMOB_PREFS_NAME, Context.MODE_PRIVATE);
			Date now = new Date();
			long now_millisecond = now.getTime();
			long last_print_millisecond = settings.getLong(this.context.getApplicationContext().getPackageName(), 0);
			
			// The configured duration is in seconds, hence ×1000. Example: with a duration of 600
			// and nothing stored (0), any now > 600,000 ms passes.
			hasConfiguration = hasConfiguration && (now_millisecond>(last_print_millisecond + 1000L*PromobiAgent.getInstance().getAdmobInterstitialThrottlingDuration()));
		}
		
		return hasConfiguration;
	}
	
	/**
	 * update the persisted AdMob timeStamp
	 */
	private final void updateAdmobLastPrintTime(){
		// Same as updateLastPrintTime, but it writes to ADMOB_PREFS_NAME, which only
		// shouldPrintAdMob reads.
		Date now = new Date(); 
		long now_millisecond = now.getTime();
		SharedPreferences settings = this.context.getApplicationContext().getSharedPreferences(ADMOB_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(context.getApplicationContext().getPackageName(), now_millisecond);
		editor.commit();
	}

	public Context getContext() {
		return context;
	}


}
