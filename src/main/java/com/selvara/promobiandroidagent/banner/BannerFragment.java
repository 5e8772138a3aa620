package com.selvara.promobiandroidagent.banner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.agentservices.monitor.AdMonitor;
import com.selvara.promobiandroidagent.banner.internal.BannerController;

public class BannerFragment extends Fragment {

	/*
	 * This sub-view will show the current banner...
	 * The banner displays always the last retrieved banner.
	 * We hide the banner only when the backend has nothing to display.
	 * We disable the banner (we stop retrieving ads) when the fragment pauses
	 * We enable the banner when the fragment resumes (we start retrieving ads)
	 */

	/*
	 * Becoming inactive (going into onPause) disables the ad fetching only after
	 * a STOP_DELAY time.
	 * Becoming again active (going into onResume) during this STOP_DELAY delay
	 * cancels the deactivation of the ad fetching.
	 */
	private static final int STOP_DELAY = 5000; // ie 5 seconds

	/*
	 * Manage the "Main" thread
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/*
	 * This member attribute allows to manage a "smart" deactivation
	 * (before ad fetching stop, we wait a reasonable delay). When becoming inactive,
	 * we pile a new runnable of this kind on the main thread and store it. When becoming again
	 * active, we cancel it (if it exists)
	 */
	private Runnable delayedStopRunnable = null;

	/*
	 * Last downloaded banner view
	 */
	private View lastBannerView = null;

	/*
	 * Manage banner loading automatically from the backend
	 */
	private BannerController bannerController = null;

	/*
	 * Manage the sub-view
	 */
	private ViewGroup bannerContainerView = null;

	/*
	 * Listen to the banner controller
	 */
	private final BannerController.BannerControllerListener listener = new BannerController.BannerControllerListener() {

		@Override
		public void shouldDisplayBanner(View bannerView) {
			lastBannerView = bannerView;
			showBannerView(bannerView);
		}

		@Override
		public void noBannerToDisplay() {
			lastBannerView = null;
			bannerContainerView.removeAllViews();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the controller, lastBannerView and a pending
		// stop survive. onAttach then passes the new activity to the controller.
		setRetainInstance(true);
		bannerController = new BannerController(getActivity().getApplicationContext());
		bannerController.setListener(listener);
		bannerController.setActivity(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.banner_layout, null);
		bannerContainerView = (ViewGroup)view.findViewById(R.id.banner_container);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		/*
		 * In case of a delayed deactivation or not...
		 * If we have a "pending" deactivation
		 * cancel it and check if we can reuse the last known state
		 */
		if (delayedStopRunnable != null) {
			Log.i(this.getClass().getName(), "Activity has been reloaded (lets cancel the stop)");
			mainThreadHandler.removeCallbacks(delayedStopRunnable);
			delayedStopRunnable = null;
			/*
			 * We check we can reuse last displayed view
			 */
			if (bannerController.canReuseLastView()) {
				Log.v(this.getClass().getName(), "reuse last view (promobi state)");
				// A null last view means the backend had nothing to show, so the container stays
				// empty.
				if (lastBannerView != null) {
					showBannerView(lastBannerView);
				} else {
					bannerContainerView.removeAllViews();
				}
			} else {
				Log.v(this.getClass().getName(), "cannot reuse last view (admob state): restart banner controller");
				bannerController.stop();
				bannerController.start();
			}
		} else {
			Log.v(this.getClass().getName(), "real start (no stop is delayed)");
			bannerController.start();
		}
		// This runs on every resume. The set ignores duplicates, so resuming within the delay
		// keeps a single entry.
		AdMonitor.getInstance().registerAd(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		/*
		 * We put the ad fetching deactivation "on hold"
		 * (in order to not really disable the ad fetching if
		 * the user bounce to another page for a while)
		 */
		delayedStopRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs STOP_DELAY (5000 ms) after the pause unless onResume removes it first.
				// Unregistering here may switch AdMonitor to inactive.
				bannerController.stop();
				delayedStopRunnable = null;
				AdMonitor.getInstance().unregisterAd(BannerFragment.this);
			}
		};
		mainThreadHandler.postDelayed(delayedStopRunnable, STOP_DELAY);
	}

	@Override
	public void onDestroy() {
		if (this.bannerController != null) {
			this.bannerController.stop();
		}
		// Only the reference is dropped, and a stop that is already posted still runs later.
		// unregisterAd then ignores the fragment because it is no longer registered.
		delayedStopRunnable = null;
		AdMonitor.getInstance().unregisterAd(this);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (this.bannerController != null) {
			this.bannerController.setActivity(activity);
		}
	}

	private void showBannerView(View aBannerView) {
		if (aBannerView != null) {
			// Read before addView so that index 0 is still the previous banner, not the new one.
			View oldBannerView = this.bannerContainerView.getChildAt(0);
			if (aBannerView.getParent() != null) {
				// The banner is already shown here; returning avoids removing it and replaying the
				// fade.
				if (aBannerView.getParent() == bannerContainerView) {
					return;
				} else {
					((ViewGroup)aBannerView.getParent()).removeView(aBannerView);
				}
			}
			this.bannerContainerView.addView(aBannerView);

			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);

			if (oldBannerView != null) {
				final Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(500);
				oldBannerView.startAnimation(fadeOut);
				this.bannerContainerView.removeView(oldBannerView);
			}
			aBannerView.startAnimation(fadeIn);
		}
	}

}
