/*
 * Decides which banner a host shows, using a state machine with five states: noAds,
 * fetchingPromobi, displayPromobi, fetchingAdmob and displayAdmob. start and stop fire didStart
 * and didStop. BannerManager callbacks become gotAd, emptyInventory, error and timer events, and
 * AdMobController callbacks become gotAd and error. The state machine listener starts and stops
 * the two ad sources as fetching states are entered and left. Transition handlers tell the
 * BannerControllerListener either which view to show or that there is no banner. Whether an empty
 * or failed Promobi fetch falls back to AdMob is fixed at construction by whether the agent has an
 * AdMob unit id.
 */
package com.selvara.promobiandroidagent.banner.internal;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.internal.statemachine.StateMachine;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * @exclude BannerController banner controller
 */
public class BannerController {

	/*
	 * transitions / states / events
	 */
	private static final String BANNER_STATE_FETCHING_PROMOBI = "fetchingPromobi";
	private static final String BANNER_STATE_DISPLAY_PROMOBI = "displayPromobi";
	private static final String BANNER_STATE_FETCHING_ADMOB = "fetchingAdmob";
	private static final String BANNER_STATE_DISPLAY_ADMOB = "displayAdmob";
	private static final String BANNER_STATE_NO_ADS = "noAds";

	private static final String BANNER_EVENT_DID_START = "didStart";
	private static final String BANNER_EVENT_DID_STOP = "didStop";
	private static final String BANNER_EVENT_EMPTY_INVENTORY = "emptyInventory";
	private static final String BANNER_EVENT_GOT_AD = "gotAd";
	private static final String BANNER_EVENT_ERROR = "error";
	private static final String BANNER_EVENT_TIMER = "timer";

	/*
	 * Extra keys
	 */
	private static final String EXTRA_MEDIA = "extra.media";

	/*
	 * Instance members
	 */
	private BannerControllerListener listener = null;

	private BannerManager manager = null;
	private boolean started = false;

	private Context context = null;
	private Activity activity = null;
	private StateMachine stateMachine = null;

	private AdMobController adMobController = null;

	/**
	 * Constructor
	 *
	 * @param context
	 *            the context used to build the banners
	 */
	public BannerController(Context context) {
		super();
		this.context = context;

		// The machine starts in noAds. The only transition out of it is didStart.
		this.stateMachine = new StateMachine(BANNER_STATE_NO_ADS);
		this.stateMachine.setListener(this.stateMachineListener);

		// registerTransitions reads the AdMob unit id only once, here, so the fallback choice does
		// not follow later changes to the agent.
		this.registerTransitions();

		this.manager = new BannerManager(context);
		this.manager.setListener(this.managerListener);
	}

	/**
	 * Transitions registration
	 */
	private void registerTransitions() {
		// No handler is attached because entering fetchingPromobi already starts the manager,
		// through didChangeStateTo.
		this.stateMachine.addTransition(BANNER_STATE_NO_ADS, BANNER_STATE_FETCHING_PROMOBI, BANNER_EVENT_DID_START, null);

		/**
		 * fetchingPromobi,gotAd,displayPromobi
		 */
		this.stateMachine.addTransition(BANNER_STATE_FETCHING_PROMOBI, BANNER_STATE_DISPLAY_PROMOBI, BANNER_EVENT_GOT_AD, new StateMachine.StateMachineTransitionHandler() {
			@Override
			public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
				// The media arrives under EXTRA_MEDIA in the extras map built by
				// managerListener.didLoadMedia.
				Media media = null;
				if (extras != null) {
					media = (Media) extras.get(EXTRA_MEDIA);
				}
				final Media renderedMedia = media;

				// Rendering is asynchronous. On success the listener receives the view, and a
				// PRINT interaction is reported only when a listener exists.
				BannerRenderer bannerRenderer = new BannerRenderer(media,context);
				bannerRenderer.renderBannerView(new BannerRenderer.BannerRendererHandler() {
					@Override
					public void onSuccess(View bannerView) {
						if (BannerController.this.listener != null) {
							BannerController.this.listener.shouldDisplayBanner(bannerView);
							PromobiAgent.getInstance().getCampaignController().reportMediaInteraction(renderedMedia, ReportTypeEnum.PRINT);
						}
					}

					@Override
					public void onError(Throwable error) {
						// No event is fired on a render error, so the state stays displayPromobi
						// until the next timer event sends it back to fetchingPromobi.
						Log.e(this.getClass().getName(), "fail to fetch ad, waiting for next iteration");
					}
				});
			}
		});

		/**
		 * displayPromobi,timer,fetchingPromobi
		 */
		this.stateMachine.addTransition(BANNER_STATE_DISPLAY_PROMOBI, BANNER_STATE_FETCHING_PROMOBI, BANNER_EVENT_TIMER, null);

		// A non-null AdMob id routes error and emptyInventory from fetchingPromobi to
		// fetchingAdmob. A null id routes both to noAds and notifies the listener.
		String adMobId = PromobiAgent.getInstance().getAdmobUnitId();
		if (adMobId != null) {
			/**
			 * fetchingPromobi,error,fetchingAdmob
			 */
			this.stateMachine.addTransition(BANNER_STATE_FETCHING_PROMOBI, BANNER_STATE_FETCHING_ADMOB, BANNER_EVENT_ERROR, null);

			/**
			 * fetchingPromobi,emptyInventory,fetchingAdmob
			 */
			this.stateMachine.addTransition(BANNER_STATE_FETCHING_PROMOBI, BANNER_STATE_FETCHING_ADMOB, BANNER_EVENT_EMPTY_INVENTORY, null);
		} else {
			/**
			 * fetchingPromobi,error,noAds
			 */
			this.stateMachine.addTransition(BANNER_STATE_FETCHING_PROMOBI, BANNER_STATE_NO_ADS, BANNER_EVENT_ERROR, new StateMachine.StateMachineTransitionHandler() {
				@Override
				public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
					if (BannerController.this.listener != null)
						BannerController.this.listener.noBannerToDisplay();
				}
			});
			/**
			 * fetchingPromobi,emptyInventory,noAds
			 */
			this.stateMachine.addTransition(BANNER_STATE_FETCHING_PROMOBI, BANNER_STATE_NO_ADS, BANNER_EVENT_EMPTY_INVENTORY, new StateMachine.StateMachineTransitionHandler() {
				@Override
				public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
					if (BannerController.this.listener != null)
						BannerController.this.listener.noBannerToDisplay();
				}
			});
		}

		/**
		 * fetchingAdmob,gotAd,displayAdmob
		 */
		this.stateMachine.addTransition(BANNER_STATE_FETCHING_ADMOB, BANNER_STATE_DISPLAY_ADMOB, BANNER_EVENT_GOT_AD, new StateMachine.StateMachineTransitionHandler() {
			@Override
			public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
				// Shows the view held by the current adMobController, which was created when
				// fetchingAdmob was entered.
				if (BannerController.this.listener != null)
					BannerController.this.listener.shouldDisplayBanner(BannerController.this.adMobController.getAdMobView());
			}
		});

		/**
		 * displayAdmob,error,noAds
		 */
		this.stateMachine.addTransition(BANNER_STATE_DISPLAY_ADMOB, BANNER_STATE_NO_ADS, BANNER_EVENT_ERROR, new StateMachine.StateMachineTransitionHandler() {
			@Override
			public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
				if (BannerController.this.listener != null)
					BannerController.this.listener.noBannerToDisplay();
			}
		});

		/**
		 * fetchingAdmob,error,noAds
		 */
		this.stateMachine.addTransition(BANNER_STATE_FETCHING_ADMOB, BANNER_STATE_NO_ADS, BANNER_EVENT_ERROR, new StateMachine.StateMachineTransitionHandler() {
			@Override
			public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
				if (BannerController.this.listener != null)
					BannerController.this.listener.noBannerToDisplay();
			}
		});

		/**
		 * State > noAds
		 */
		for (String state : new String[] { BANNER_STATE_FETCHING_PROMOBI, BANNER_STATE_DISPLAY_PROMOBI, BANNER_STATE_FETCHING_ADMOB, BANNER_STATE_DISPLAY_ADMOB }) {
			// A didStop event from any of the four active states returns to noAds, and the
			// listener is told there is nothing to show.
			this.stateMachine.addTransition(state, BANNER_STATE_NO_ADS, BANNER_EVENT_DID_STOP, new StateMachine.StateMachineTransitionHandler() {
				@Override
				public void handleEvent(StateMachine sm, String from, String to, String event, Map<String, Object> extras) {
					if (BannerController.this.listener != null)
						BannerController.this.listener.noBannerToDisplay();
				}
			});
		}
	}

	/*
	 * API
	 */
	/**
	 * Start the banner controller
	 */
	public void start() {
		// avoid restarting the controller multiple times
		if (PromobiAgent.getInstance().isStarted() && !this.started) {
			// Start happens only once the agent itself is started. The started flag stops a second
			// didStart, which has no transition outside noAds.
			this.started = true;
			this.stateMachine.processEvent(BANNER_EVENT_DID_START, null);
		}
	}

	/**
	 * Stop the banner controller
	 */
	public void stop() {
		if (this.started) {
			this.started = false;
			this.stateMachine.processEvent(BANNER_EVENT_DID_STOP, null);
		}
	}

	/*
	 * Accessors
	 */
	public final void setListener(BannerControllerListener listener) {
		this.listener = listener;
	}

	public final void setActivity(Activity activity) {
		if (this.activity != activity) {
			this.activity = activity;
		}
	}

	public boolean canReuseLastView() {
		// Returns true in the noAds and Promobi states, and false while AdMob is fetching or
		// displaying.
		return !Arrays.asList(new String[] { BANNER_STATE_FETCHING_ADMOB, BANNER_STATE_DISPLAY_ADMOB }).contains(this.stateMachine.getState());
	}

	/*
	 * Manager Listener
	 */
	private final BannerManager.BannerManagerListener managerListener = new BannerManager.BannerManagerListener() {
		@Override
		public void didLoadMedia(Media media) {
			// Every manager callback first checks started, so results that arrive after stop fire
			// no event.
			if (BannerController.this.started) {
				final Map<String, Object> extras = new HashMap<String, Object>(1);
				extras.put(EXTRA_MEDIA, media);

				BannerController.this.stateMachine.processEvent(BANNER_EVENT_GOT_AD, extras);
			}
		}

		@Override
		public void noMediaToDisplay() {
			if (BannerController.this.started) {
				BannerController.this.stateMachine.processEvent(BANNER_EVENT_EMPTY_INVENTORY, null);
			}
		}

		@Override
		public void didFailToLoadMedia(Exception e) {
			if (BannerController.this.started) {
				Log.w(this.getClass().getName(), "didFailToLoadMedia: " + e.getLocalizedMessage());
				BannerController.this.stateMachine.processEvent(BANNER_EVENT_ERROR, null);
			}
		}

		@Override
		public void didTimeout() {
			if (BannerController.this.started) {
				BannerController.this.stateMachine.processEvent(BANNER_EVENT_TIMER, null);
			}
		}
	};

	/*
	 * State Machine Listener
	 */
	private final StateMachine.StateMachineListener stateMachineListener = new StateMachine.StateMachineListener() {
		@Override
		public void willChangeStateTo(StateMachine sm, String to, String event, Map<String, Object> extras) {
			// do nothing
		}

		@Override
		public void didChangeStateFrom(StateMachine sm, String from, String event, Map<String, Object> extras) {
			// Leaving fetchingPromobi stops the manager. Leaving fetchingAdmob stops the AdMob
			// controller, detaches it and releases it, so the next AdMob fetch builds a new one.
			if (BANNER_STATE_FETCHING_PROMOBI.equals(from)) {
				BannerController.this.manager.stopUpdating();
			} else if (BANNER_STATE_FETCHING_ADMOB.equals(from) && BannerController.this.adMobController != null) {
				BannerController.this.adMobController.stopUpdating();
				BannerController.this.adMobController.setListener(null);
				BannerController.this.adMobController = null;
			}
		}

		@Override
		public void didChangeStateTo(StateMachine sm, String to, String event, Map<String, Object> extras) {
			if (BANNER_STATE_FETCHING_PROMOBI.equals(to)) {
				BannerController.this.manager.startUpdating();
			} else if (BANNER_STATE_FETCHING_ADMOB.equals(to)) {
				// The controller is built with the activity last passed to setActivity.
				// AdMobController.startUpdating throws if that activity is null.
				if (BannerController.this.adMobController == null) {
					BannerController.this.adMobController = new AdMobController(BannerController.this.activity);
					BannerController.this.adMobController.setListener(BannerController.this.adMobControllerListener);
				}
				BannerController.this.adMobController.startUpdating();
			} else if (BANNER_STATE_NO_ADS.equals(to)) {
				// Entering noAds stops both sources, whatever state the machine came from.
				BannerController.this.manager.stopUpdating();

				if (BannerController.this.adMobController != null) {
					BannerController.this.adMobController.stopUpdating();
					BannerController.this.adMobController.setListener(null);
					BannerController.this.adMobController = null;
				}
			}
		}
	};

	/*
	 * AdMob Listener
	 */
	private final AdMobController.AdMobControllerListener adMobControllerListener = new AdMobController.AdMobControllerListener() {
		@Override
		public void didLoadAd(AdView adView) {
			// Unlike the manager callbacks, AdMob results are turned into events without checking
			// started.
			BannerController.this.stateMachine.processEvent(BANNER_EVENT_GOT_AD, null);
		}

		@Override
		public void didFailToLoadAd(Exception error) {
			BannerController.this.stateMachine.processEvent(BANNER_EVENT_ERROR, null);
		}
	};

	/**
	 * BannerController listener, you may implement it to get notified the banner
	 * good time to display
	 */
	public interface BannerControllerListener {
		void shouldDisplayBanner(View banner);

		void noBannerToDisplay();
	}

}
