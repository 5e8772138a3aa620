/*
 * Holds the ad agent's single instance, its settings and the four managers built from the app's
 * context. The app calls init first, then the setters, then start, which starts the campaign,
 * interstitial, login and installed-apps managers once. Readiness follows the login manager: its
 * login and logout callbacks go through setReady. On a real change, setReady posts the device
 * infos on the first ready, tells every registered observer and, on ready, runs and drops the
 * queued runnables.
 */
package com.selvara.promobiandroidagent;

import android.content.Context;

import com.selvara.promobiandroidagent.agentservices.InstalledAppsManager;
import com.selvara.promobiandroidagent.agentservices.LoginManager;
import com.selvara.promobiandroidagent.banner.internal.CampaignController;
import com.selvara.promobiandroidagent.interstitial.internal.InterstitialManager;
import com.selvara.promobiandroidagent.service.PromobiEnvironment;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ad agent the app configures and starts. It owns the agent's managers and is ready while the
 * device is logged in to the ad server. To be used from the main thread.
 */
public final class PromobiAgent {

	private static final String VERSION = "1.0";

	public interface PromobiAgentObserver {
		void onStatusChanged(boolean isReady);
	}

	public static class AgentNotReadyException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The holder class is loaded, and the agent built, on the first getInstance call; JVM class
	 * initialization makes that creation happen exactly once.
	 */
	private static class SingletonHolder {
		private static final PromobiAgent instance = new PromobiAgent();
	}

	public static final PromobiAgent getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Null until init. The application context is kept rather than the caller's, so an agent that
	 * lives as long as the process holds no activity.
	 */
	private Context context = null;
	private String apiKey = null;
	private String apiSecret = null;
	private String admobUnitId = null;
	private String admobInterstitialUnitId = null;
	/**
	 * Zero until set; the agent only stores it for the interstitial side to read.
	 */
	private long admobInterstitialThrottlingDuration = 0;
	/**
	 * Guards start so that repeated calls start the managers only once.
	 */
	private boolean started = false;
	/**
	 * Mirrors the login state and changes only through setReady.
	 */
	private boolean ready = false;
	/**
	 * Makes the device infos go out only on the first transition to ready, not again after a
	 * logout and a new login.
	 */
	private boolean deviceInfosPosted = false;

	private LoginManager loginManager = null;
	private InstalledAppsManager installedAppsManager = null;
	private CampaignController campaignController = null;
	private InterstitialManager interstitialManager = null;

	/**
	 * A HashSet, so registering the same observer twice keeps one entry and the order of
	 * notification is unspecified.
	 */
	private final Set<PromobiAgentObserver> observers = new HashSet<PromobiAgentObserver>();
	/**
	 * Waiting runnables, each run once on the next false-to-true change of ready.
	 */
	private final List<Runnable> onAgentReadyRunnables = new ArrayList<Runnable>();

	private PromobiAgent() {
	}

	/**
	 * Keeps the application context and builds the managers; sends nothing before start().
	 */
	public void init(Context context) {
		// init must come before start: start calls the managers built here, and they are null
		// until then, so start alone throws NullPointerException.
		this.context = context.getApplicationContext();
		PromobiServiceHelper.getInstance().init(this.context);
		this.loginManager = new LoginManager(this);
		// The observer is registered before the login manager is started, so no login result can
		// be missed.
		this.loginManager.registerObserver(this.loginObserver);
		this.installedAppsManager = new InstalledAppsManager(this);
		this.campaignController = new CampaignController(this);
		this.interstitialManager = new InterstitialManager(this);
	}

	public void setEnvironmentMode(PromobiEnvironmentMode mode) {
		PromobiEnvironment.getInstance().setCurrentMode(mode);
	}

	/**
	 * The service signs with the agent's pair, the login service with the environment's: both get
	 * it, in the current mode.
	 */
	public void setApiKeyAndSecret(String apiKey, String apiSecret) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		PromobiEnvironment.getInstance().registerProperty(PromobiEnvironment.PROMOBI_API_KEY, apiKey);
		PromobiEnvironment.getInstance().registerProperty(PromobiEnvironment.PROMOBI_API_SECRET, apiSecret);
	}

	public void start() {
		if (!this.started) {
			this.started = true;
			this.campaignController.start();
			this.interstitialManager.start();
			this.loginManager.start();
			this.installedAppsManager.start();
		}
	}

	public boolean isStarted() {
		return this.started;
	}

	public boolean isReady() {
		return this.ready;
	}

	/**
	 * Runs the runnable now when the agent is ready, else once it becomes ready.
	 */
	public void addOnAgentReadyRunnable(Runnable runnable) {
		// Already ready: the runnable runs synchronously on the caller's thread, before this
		// method returns.
		if (this.ready) {
			runnable.run();
		} else {
			this.onAgentReadyRunnables.add(runnable);
		}
	}

	public void registerObserver(PromobiAgentObserver observer) {
		this.observers.add(observer);
	}

	public void unregisterObserver(PromobiAgentObserver observer) {
		this.observers.remove(observer);
	}

	private void setReady(boolean ready) {
		// Only a real change does anything, so a second didLogin while ready notifies no one and
		// runs nothing twice.
		if (this.ready != ready) {
			this.ready = ready;
			if (ready && !this.deviceInfosPosted) {
				// The flag is set before the post, so it stays set even if the post fails or
				// triggers a nested status change.
				this.deviceInfosPosted = true;
				PromobiServiceHelper.getInstance().postDeviceInfos();
			}
			// A copy is iterated so an observer may register or unregister during its callback
			// without a ConcurrentModificationException.
			for (PromobiAgentObserver observer : this.observers.toArray(new PromobiAgentObserver[0])) {
				observer.onStatusChanged(ready);
			}
			if (ready) {
				// The list is copied and cleared before running, so each runnable runs once. A
				// runnable that adds another one meanwhile sees ready already true, and that one
				// runs at once.
				final Runnable[] runnables = this.onAgentReadyRunnables.toArray(new Runnable[0]);
				this.onAgentReadyRunnables.clear();
				for (Runnable runnable : runnables) {
					runnable.run();
				}
			}
		}
	}

	/**
	 * Bridges the login manager's callbacks to the agent's ready state.
	 */
	private final LoginManager.LoginManagerObserver loginObserver = new LoginManager.LoginManagerObserver() {
		@Override
		public void didLogin() {
			setReady(true);
		}

		@Override
		public void didLogout() {
			setReady(false);
		}
	};

	public Context getContext() {
		return this.context;
	}

	public String getVersion() {
		return VERSION;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	public String getApiSecret() {
		return this.apiSecret;
	}

	public void setAdmobUnitId(String admobUnitId) {
		this.admobUnitId = admobUnitId;
	}

	public String getAdmobUnitId() {
		return this.admobUnitId;
	}

	public void setAdmobInterstitialUnitId(String admobInterstitialUnitId) {
		this.admobInterstitialUnitId = admobInterstitialUnitId;
	}

	public String getAdmobInterstitialUnitId() {
		return this.admobInterstitialUnitId;
	}

	/**
	 * In seconds.
	 */
	public void setAdmobInterstitialThrottlingDuration(long seconds) {
		this.admobInterstitialThrottlingDuration = seconds;
	}

	public long getAdmobInterstitialThrottlingDuration() {
		return this.admobInterstitialThrottlingDuration;
	}

	public CampaignController getCampaignController() {
		return this.campaignController;
	}

	public InterstitialManager getInterstitialManager() {
		return this.interstitialManager;
	}
}
