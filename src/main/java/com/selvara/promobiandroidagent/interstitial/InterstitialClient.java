/*
 * Keeps one InterstitialClient per Context and starts or stops its InterstitialController. start
 * acts only when PromobiAgent reports itself started and this client is not already running; it
 * also registers the client with AdMonitor. stop undoes both steps once.
 */
package com.selvara.promobiandroidagent.interstitial;

import android.content.Context;

import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.agentservices.monitor.AdMonitor;
import com.selvara.promobiandroidagent.interstitial.internal.InterstitialController;

import java.security.InvalidParameterException;
import java.util.Map;
import java.util.WeakHashMap;

public class InterstitialClient {

    // Static ───────────────────────────────────────────────────────────────────
	private static final Map<Context, InterstitialClient> registeredInterstitialClient = new WeakHashMap<Context, InterstitialClient>();

	/**
	 * The only way to get an instance of an InterstitialClient
	 */
	public static final InterstitialClient getInterstitialClient(Context context) {
		
		if(context == null) {
			throw new InvalidParameterException("context cannot be null");
		}
		// Holding the map's lock across the check and the insert keeps two threads from creating
		// separate clients for one Context.
		synchronized (InterstitialClient.registeredInterstitialClient) {
			final InterstitialClient interstitialClient;
			if(InterstitialClient.registeredInterstitialClient.containsKey(context)) {
				interstitialClient = InterstitialClient.registeredInterstitialClient.get(context);
			}
			else {
				interstitialClient = new InterstitialClient(context);
				InterstitialClient.registeredInterstitialClient.put(context, interstitialClient);
			}
			return interstitialClient;
		}
	}
	
	// Data ─────────────────────────────────────────────────────────────────────
	private InterstitialController interstitialController = null;
	
	/**
	 * Guards start and stop so that registerAd and unregisterAd each run once per start/stop
	 * cycle.
	 */
	private boolean started = false;
	
	/**
	 * Internal Constructor
	 */
	private InterstitialClient(Context context) {
		// initialization
		this.interstitialController = new InterstitialController(context);
	}

    // Public ───────────────────────────────────────────────────────────────────
	/**
	 * Start the interstitial client
	 */
	public void start() {
		// If the agent is not started yet, nothing changes and started stays false, so a later
		// start call can still succeed.
		if(PromobiAgent.getInstance().isStarted() && this.started == false) {
			this.started = true;
			// Start
			this.interstitialController.start();
			// Register agent for counting if necessary
			AdMonitor.getInstance().registerAd(this);
		}
	}
	
	/**
	 * Stop the interstitial client
	 */
	public void stop() {
		if(this.started) {
			this.started = false;
			// Stop
			this.interstitialController.stop();
			// Unregister agent for counting if necessary
			AdMonitor.getInstance().unregisterAd(this);
		}
	}

}
