/*
 * Tracks which ad holders are currently active. It tells registered observers when the app moves
 * between having no active ad and having at least one. A string-keyed StateMachine starts in init
 * and is moved to inactive at construction. After that it toggles between active and inactive on
 * the first-ad and last-ad events raised by registerAd and unregisterAd. Observers hear only
 * through the state machine's didChangeStateTo callback, and the monitor is a lazily created
 * process-wide singleton.
 */
package com.selvara.promobiandroidagent.agentservices.monitor;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.internal.statemachine.StateMachine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdMonitor {
	private static final String USER_MONITOR_STATE_INIT = "init";
	private static final String USER_MONITOR_STATE_ACTIVE = "active";
	private static final String USER_MONITOR_STATE_INACTIVE = "inactive";
	private static final String USER_MONITOR_EVENT_SOME_ADS_REGISTERED = "some ads";
	private static final String USER_MONITOR_EVENT_NO_AD_REGISTERED = "no ad";
	private static final String USER_MONITOR_EVENT_LAST_AD_UNREGISTERED = "last ad";
	private static final String USER_MONITOR_EVENT_FIRST_AD_REGISTERED = "first ad";

	/*
	 * Member variables
	 */

	private StateMachine stateMachine = null;
	/**
	 * Membership follows equals/hashCode, so registering the same object twice counts once, and a
	 * single unregister removes it.
	 */
	private final Set<Object> activeAds = new HashSet<Object>();
	private final Set<AdMonitorObserver> observers = new HashSet<AdMonitorObserver>();

	/*
	 * Construction
	 */

	private static class SingletonHolder {
		/**
		 * In this holder-class idiom, the instance is built on the first getInstance call, and JVM
		 * class initialization ensures it is built once.
		 */
		private static final AdMonitor instance = new AdMonitor();
	}

	public final static AdMonitor getInstance() {
		return SingletonHolder.instance;
	}

	private AdMonitor() {
		stateMachine = new StateMachine(USER_MONITOR_STATE_INIT);
		this.registerTransitions();
		// Field initializers run before this body, so activeAds is always empty here and the
		// machine always goes from init to inactive. The observer set is also empty, so nobody is
		// notified.
		if (this.activeAds.isEmpty()) {
			stateMachine.processEvent(USER_MONITOR_EVENT_NO_AD_REGISTERED, null);
		} else {
			stateMachine.processEvent(USER_MONITOR_EVENT_SOME_ADS_REGISTERED, null);
		}
	}

	private void registerTransitions() {
		stateMachine.setListener(new StateMachine.StateMachineListener() {

			/*
			 * Only the arrival in a state notifies the observers
			 */
			@Override
			public final void willChangeStateTo(StateMachine pStateMachine, String srcState, String event, Map<String, Object> context) {
			}

			@Override
			public final void didChangeStateTo(StateMachine pStateMachine, String trgState, String event, Map<String, Object> context) {
				if (trgState.equals(USER_MONITOR_STATE_INACTIVE)) {
					// Iterating over a copy lets an observer register or unregister observers
					// inside its callback without a ConcurrentModificationException.
					for (AdMonitorObserver varObserver : AdMonitor.this.observers.toArray(new AdMonitorObserver[0])) {
						varObserver.didDeactivateAd();
					}
				} else if (trgState.equals(USER_MONITOR_STATE_ACTIVE)) {
					for (AdMonitorObserver varObserver : AdMonitor.this.observers.toArray(new AdMonitorObserver[0])) {
						varObserver.didActivateAd();
					}
				}
			}

			@Override
			public final void didChangeStateFrom(StateMachine pStateMachine, String srcState, String event, Map<String, Object> context) { 
			}
		});

		// Only these four transitions are declared: init is left once and has no way back, while
		// active and inactive alternate on the first-ad and last-ad events.
		stateMachine.addTransition(USER_MONITOR_STATE_INIT, USER_MONITOR_STATE_ACTIVE, USER_MONITOR_EVENT_SOME_ADS_REGISTERED, null);
		stateMachine.addTransition(USER_MONITOR_STATE_INIT, USER_MONITOR_STATE_INACTIVE, USER_MONITOR_EVENT_NO_AD_REGISTERED, null);
		stateMachine.addTransition(USER_MONITOR_STATE_ACTIVE, USER_MONITOR_STATE_INACTIVE, USER_MONITOR_EVENT_LAST_AD_UNREGISTERED, null);
		stateMachine.addTransition(USER_MONITOR_STATE_INACTIVE, USER_MONITOR_STATE_ACTIVE, USER_MONITOR_EVENT_FIRST_AD_REGISTERED, null);
	}

	/*
	 * Registration methods
	 */

	public void registerAd(Object pAd) {
		Log.d(this.getClass().getName(), "register active ad: " + pAd);
		// Emptiness is checked before add. For example, with no ads registered, the first call
		// sends the first-ad event and later calls send nothing.
		boolean wasEmpty = this.activeAds.isEmpty();
		this.activeAds.add(pAd);
		if (wasEmpty) {
			Log.i(this.getClass().getName(), "register first active ad: " + pAd);
			stateMachine.processEvent(USER_MONITOR_EVENT_FIRST_AD_REGISTERED, null);
		}
	}

	public void unregisterAd(Object pAd) {
		if (this.activeAds.contains(pAd)) {
			Log.d(this.getClass().getName(), "unregister active ad: " + pAd);
			// Size is read before removal, so the event fires only when the set drops from one to
			// zero; ads that were never registered are ignored.
			boolean isLast = this.activeAds.size() == 1;
			this.activeAds.remove(pAd);
			if (isLast) {
				Log.i(this.getClass().getName(), "unregister last active ad: " + pAd);
				stateMachine.processEvent(USER_MONITOR_EVENT_LAST_AD_UNREGISTERED, null);
			}
		}
	}

	/*
	 * Observer methods and interface
	 */

	public void registerObserver(AdMonitorObserver pObserver) {
		this.observers.add(pObserver);
	}

	public void unregisterObserver(AdMonitorObserver pObserver) {
		this.observers.remove(pObserver);
	}

	public interface AdMonitorObserver {
		public void didActivateAd();
		public void didDeactivateAd();
	}

}
