/*
 * Produces Promobi media for the banner controller from the device location. When GPS is
 * available, startUpdating registers an observer on the agent's campaign controller and arms a
 * 60-second GPS timeout. It then asks the campaign controller for the next banner, at the last
 * known location or else at the first location update. Results come back through the observer and
 * are passed on to the listener. Each displayed media arms a one-shot auto-refresh timer that is
 * reported as didTimeout. All delayed work runs on a main-thread Handler, and stopUpdating cancels
 * both timers and unregisters the location listener and the observer.
 */
package com.selvara.promobiandroidagent.banner.internal;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.promobiandroidagent.utils.location.PromobiLocationManager;

/**
 * @exclude Banner manager
 */
class BannerManager {

	/**
	 * Both durations are in milliseconds and are passed straight to postDelayed.
	 */
	private static final int GPS_TIMEOUT = 60000; // 60s
	private static final int MEDIA_DISPLAY_DEFAULT_DURATION = 45000; // default to 45s when not provided

	private BannerManagerListener listener = null;

	private Runnable delayedGpsTimeoutRunnable = null;
	private Runnable delayedAutoRefreshMediaRunnable = null;
	/**
	 * Bound to the main looper, so timer callbacks and the posted banner request run on the UI
	 * thread.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	private PromobiLocationManager promobiLocationManager = null;
	private boolean started = false;

	public BannerManager(Context context) {
		super();
		this.promobiLocationManager = new PromobiLocationManager(context);
	}

	/*
	 * CONTROLLER API
	 */
	public void startUpdating() {
		if (!this.started) {
			this.started = true;
			if (this.promobiLocationManager.isGPSAvailable()) {
				// The observer is registered before any banner request, so the campaign
				// controller's answer can reach displayMedia or noMediaToDisplay.
				PromobiAgent.getInstance().getCampaignController().addObserver(this.campaignControllerObserver);

				// start a gps timeout (throwed once)
				this.startGpsTimeout();

				Log.i(this.getClass().getName(), "starting gps");
				final Location lastKnownLocation = this.promobiLocationManager.getDeviceLocation();
				if (lastKnownLocation != null) {
					// With a known location, the request is posted to the main thread instead of
					// run inline.
					this.mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							PromobiAgent.getInstance().getCampaignController().processNextBannerAtLocation(lastKnownLocation);
						}
					});
				} else {
					// The location listener is attached only when no last-known location exists.
					// Otherwise location updates are not forwarded to the campaign controller.
					this.promobiLocationManager.setListener(this.locationListener);
				}
				this.promobiLocationManager.start();
			} else {
				Log.i(this.getClass().getName(), "cannot provide banner : no gps available");
				if (this.listener != null)
					this.listener.didFailToLoadMedia(new PromobiLocationManager.NoGpsAvailableException());
			}
		}
	}

	public void stopUpdating() {
		if (this.started) {
			this.started = false;
			this.stopGpsTimeout();
			this.stopAutoRefreshMedia();
			Log.i(this.getClass().getName(), "stopping gps");
			this.promobiLocationManager.setListener(null);
			this.promobiLocationManager.stop();
			PromobiAgent.getInstance().getCampaignController().removeObserver(this.campaignControllerObserver);
		}
	}

	/**
	 * AUTO REFRESH
	 *
	 * @param media
	 */
	private final void startAutoRefreshMedia(Media media) {
		// Only one refresh is pending at a time. A displayMedia call that comes before the timer
		// fires keeps the existing timer.
		if (this.delayedAutoRefreshMediaRunnable == null) {
			long duration = MEDIA_DISPLAY_DEFAULT_DURATION;
			// The media duration is in seconds. For example, 30 gives 30000 ms, while a null, zero
			// or negative duration falls back to 45000 ms.
			if (media != null && media.getDuration() != null && media.getDuration() > 0) {
				duration = media.getDuration().longValue() * 1000;
			}

			Log.d(this.getClass().getName(), "will auto refresh media in " + duration + " ms");

			this.delayedAutoRefreshMediaRunnable = new Runnable() {
				@Override
				public void run() {
					Log.d(this.getClass().getName(), "auto refresh media");
					// The field is cleared before the listener runs, so a refresh triggered by
					// didTimeout can arm a new timer.
					BannerManager.this.delayedAutoRefreshMediaRunnable = null;

					if (BannerManager.this.listener != null)
						BannerManager.this.listener.didTimeout();
				}
			};

			this.mainThreadHandler.postDelayed(this.delayedAutoRefreshMediaRunnable, duration);
		}
	}

	private final void stopAutoRefreshMedia() {
		if (this.delayedAutoRefreshMediaRunnable != null) {
			this.mainThreadHandler.removeCallbacks(this.delayedAutoRefreshMediaRunnable);
			this.delayedAutoRefreshMediaRunnable = null;
		}
	}

	/**
	 * GPS MANAGEMENT
	 */
	private final void startGpsTimeout() {
		// No timeout is armed when a location is already known, since the banner request goes out
		// at once.
		if (this.promobiLocationManager.getDeviceLocation() != null) {
			Log.i(this.getClass().getName(), "a GPS location is already available, do not start GPS timeout");
		} else {
			// Any pending timeout is cancelled first, so at most one is ever posted.
			if (this.delayedGpsTimeoutRunnable != null) {
				this.stopGpsTimeout();
			}

			Log.d(this.getClass().getName(), "will start GPS timeout for " + GPS_TIMEOUT + "s");
			this.delayedGpsTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					Log.d(this.getClass().getName(), "did GPS timeout");
					// The timeout is one-shot. It reports the same NoGpsAvailableException as a
					// device without GPS.
					BannerManager.this.delayedGpsTimeoutRunnable = null;
					if (BannerManager.this.listener != null)
						BannerManager.this.listener.didFailToLoadMedia(new PromobiLocationManager.NoGpsAvailableException());
				}
			};

			this.mainThreadHandler.postDelayed(this.delayedGpsTimeoutRunnable, GPS_TIMEOUT);
		}
	}

	private final void stopGpsTimeout() {
		Log.d(this.getClass().getName(), "did stop GPS timeout");
		if (this.delayedGpsTimeoutRunnable != null) {
			this.mainThreadHandler.removeCallbacks(this.delayedGpsTimeoutRunnable);
			this.delayedGpsTimeoutRunnable = null;
		}
	}

	/*
	 * Accessors
	 */
	public final void setListener(BannerManagerListener listener) {
		this.listener = listener;
	}

	/*
	 * Internals ||||||||||||||||||||||||||||||||||||||||||
	 */
	/*
	 * Location Listener
	 */
	private final PromobiLocationManager.PromobiLocationManagerListener locationListener = new PromobiLocationManager.PromobiLocationManagerListener() {

		@Override
		public final void deviceDidUpdateLocation(Location newLocation) {
			Log.d(this.getClass().getName(), "deviceDidUpdateLocation");

			// stop gps timeout
			BannerManager.this.stopGpsTimeout();

			// process next banner !
			if (BannerManager.this.started)
				PromobiAgent.getInstance().getCampaignController().processNextBannerAtLocation(newLocation);
		}
	};

	/*
	 * CampaignController Observer
	 */
	private final CampaignController.CampaignControllerObserver campaignControllerObserver = new CampaignController.CampaignControllerObserver() {

		@Override
		public void displayMedia(Media media) {
			// media to display
			if (BannerManager.this.started && BannerManager.this.listener != null) {
				// The media is reported first, and then the refresh timer is armed for its display
				// duration.
				BannerManager.this.listener.didLoadMedia(media);
				// start fetching a new media in x seconds
				BannerManager.this.startAutoRefreshMedia(media);
			}
		}

		// noMediaToDisplay
		@Override
		public void noMediaToDisplay() {
			if (BannerManager.this.started && BannerManager.this.listener != null)
				BannerManager.this.listener.noMediaToDisplay();
		}
	};

	/*
	 * BannerManagerListener public interface
	 */
	public interface BannerManagerListener {

		void didLoadMedia(Media media);

		void noMediaToDisplay();

		void didTimeout();

		void didFailToLoadMedia(Exception error);
	}

}
