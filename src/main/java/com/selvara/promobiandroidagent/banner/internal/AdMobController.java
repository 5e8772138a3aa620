/*
 * Wraps one AdMob banner view. startUpdating builds an AdView for the activity given at
 * construction, using the agent's AdMob unit id and an InMobi extra that allows location inquiry,
 * then starts the load. The inner AdListener forwards success, or the failure code wrapped in an
 * AdMobException, to the registered listener. stopUpdating detaches that AdListener and drops the
 * view, so getAdMobView returns null until the next start. The started flag turns repeated start
 * or stop calls into no-ops.
 */
package com.selvara.promobiandroidagent.banner.internal;

import android.app.Activity;

import com.google.ads.mediation.inmobi.InMobiAdapterExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selvara.promobiandroidagent.PromobiAgent;

/**
 * AdMob controller
 */
public class AdMobController {

	private AdMobControllerListener listener = null;
	private boolean started = false;
	private AdView adMobView = null;
	private Activity activity = null;

	private final AdListener adMobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			// Results that arrive with no listener set are dropped. The view handed over is the
			// one currently held in adMobView.
			if (listener != null)
				listener.didLoadAd(adMobView);
		}

		@Override
		public void onAdFailedToLoad(int errorcode) {
			if (listener != null)
				listener.didFailToLoadAd(new AdMobException(errorcode));
		}
	};

	public AdMobController(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Start the AdMob banner creation
	 */
	public void startUpdating() {
		if (!started) {
			// The flag is set before the activity check, so after the exception a second call
			// returns without building a view.
			started = true;

			if (this.activity == null) {
				throw new RuntimeException("need an activity");
			}
			String adMobId = PromobiAgent.getInstance().getAdmobUnitId();

			InMobiAdapterExtras extra = new InMobiAdapterExtras();
			extra.setLocationInquiryAllowed(true);

			// Adding the emulator as a test device makes requests from an emulator receive test
			// ads.
			AdRequest request = (new AdRequest.Builder().addNetworkExtras(extra).addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());

			// create bottom banner
			adMobView = new AdView(this.activity);
			adMobView.setAdUnitId(adMobId);
			// SMART_BANNER lets the SDK size the banner to the screen width.
			adMobView.setAdSize(AdSize.SMART_BANNER);
			adMobView.setAdListener(this.adMobListener);
			adMobView.loadAd(request);
		}
	}

	/**
	 * Stop the AdMob banner creation
	 */
	public void stopUpdating() {
		if (started) {
			started = false;
			// The AdListener is detached before the view is dropped, so a load that finishes later
			// is not forwarded.
			adMobView.setAdListener(null);
			adMobView = null;
		}
	}

	public final AdView getAdMobView() {
		return adMobView;
	}

	public final void setListener(AdMobControllerListener listener) {
		this.listener = listener;
	}

	/*
	 * AdMobController public interface, you may implement it to get notified
	 * about AdMob ad events.
	 */
	public interface AdMobControllerListener {
		void didLoadAd(AdView adMobView);

		void didFailToLoadAd(Exception error);
	}

	/*
	 * AdMobException
	 */
	public static class AdMobException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the raw error code passed to onAdFailedToLoad.
		 */
		private int code = 0;

		public AdMobException(int code) {
			super();
			this.code = code;
		}

		public final int getCode() {
			return code;
		}
	}

}
