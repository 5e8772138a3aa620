/*
 * Hosts the sponsor views produced by a SponsorsController in a container and fades each new view
 * in over the previous one. The controller is created once, since the instance is retained, and is
 * started on every resume. On pause its stop is deferred by STOP_DELAY through a main-thread
 * handler, and a resume within that window cancels the pending stop. The listener keeps the last
 * view it was given, so onResume can attach it again to a container rebuilt by onCreateView.
 */
package com.selvara.promobiandroidagent.sponsors;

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
import com.selvara.promobiandroidagent.sponsors.internal.SponsorsController;

public class SponsorsFragment extends Fragment {

	/**
	 * Delay (ms) before stopping the controller after a pause, so that a
	 * quickly resumed activity keeps the controller running.
	 */
	private final static int STOP_DELAY = 5000;

	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private SponsorsController sponsorsController = null;
	private Runnable delayedStopRunnable = null;

	private ViewGroup sponsorsContainerView = null;
	private View lastSponsorsView = null;

	private final SponsorsController.SponsorsControllerListener listener = new SponsorsController.SponsorsControllerListener() {

		@Override
		public void shouldDisplaySponsors(final View sponsorsView) {
			lastSponsorsView = sponsorsView;
			showSponsorView(sponsorsView);
		}

		@Override
		public void noSponsorsToDisplay() {
			lastSponsorsView = null;
			sponsorsContainerView.removeAllViews();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate is not run again when the activity is recreated, so
		// the controller and lastSponsorsView survive.
		setRetainInstance(true);

		this.sponsorsController = new SponsorsController(getActivity().getApplicationContext());
		this.sponsorsController.setListener(this.listener);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// sponsorsContainerView is replaced on each view creation, which is why onResume shows
		// lastSponsorsView again.
		final View view = inflater.inflate(R.layout.sponsors_layout, null);

		this.sponsorsContainerView = (ViewGroup) view.findViewById(R.id.sponsors_container);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A stop still pending from a recent pause is cancelled. start() is called below in every
		// case.
		if (delayedStopRunnable != null) {
			mainThreadHandler.removeCallbacks(delayedStopRunnable);
			delayedStopRunnable = null;
			Log.i(getClass().getName(), "Activity has been reloaded (lets cancel the stop)");
		}

		// A null view does nothing, so the container stays as onCreateView left it.
		showSponsorView(lastSponsorsView);
		this.sponsorsController.start();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop the controller later, unless the fragment is resumed meanwhile
		delayedStopRunnable = new Runnable() {

			@Override
			public void run() {
				sponsorsController.stop();
				delayedStopRunnable = null;		
			}
		};

		// With STOP_DELAY at 5000, the controller stops 5 s after the pause unless onResume
		// removed this runnable first.
		mainThreadHandler.postDelayed(delayedStopRunnable, STOP_DELAY);
	}

	private void showSponsorView(final View sponsorsView) {
		// Shows the image
		if (sponsorsView != null) {

			// Remove actual body
			final View previousView = this.sponsorsContainerView.getChildAt(0);

			// Adding the given view in top of the content
			if (sponsorsView.getParent() != null) {
				// If the view is already in this container, nothing is animated or added again.
				if (sponsorsView.getParent() == this.sponsorsContainerView) {
					return;
				} else {
					((ViewGroup) sponsorsView.getParent()).removeView(sponsorsView);
				}
			}
			// addView throws IllegalStateException for a child that still has a parent, hence the
			// detaching above.
			this.sponsorsContainerView.addView(sponsorsView);

			final Animation showAnim = new AlphaAnimation(0, 1);
			showAnim.setDuration(500);

			if (previousView != null) {
				final Animation hideAnim = new AlphaAnimation(1, 0);
				hideAnim.setDuration(500);

				previousView.startAnimation(hideAnim);
				this.sponsorsContainerView.removeView(previousView);
			}

			sponsorsView.startAnimation(showAnim);
		}
	}
}
