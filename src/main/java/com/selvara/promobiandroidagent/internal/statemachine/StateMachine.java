/*
 * Tracks one current state and moves it when an event matches a transition registered from that
 * state. Transitions live in a two-level map, from source state to event to transition, so each
 * (source, event) pair has at most one target. processEvent looks up the pair and calls the
 * listener's willChangeStateTo. It then sets the new state, runs the transition's handler, and
 * finally calls didChangeStateFrom and didChangeStateTo. An unmatched event only logs and leaves
 * the state unchanged.
 */
package com.selvara.promobiandroidagent.internal.statemachine;

import com.selvara.logutils.Log;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StateMachine {
	
	// Listener ─────────────────────────────────────────────────────────────────
	public interface StateMachineListener {
		
		void willChangeStateTo(StateMachine sender, String trgState, String event, Map<String, Object> extras);
		void didChangeStateFrom(StateMachine sender, String srcState, String event, Map<String, Object> extras);
		void didChangeStateTo(StateMachine sender, String trgState, String event, Map<String, Object> extras);
		
	}
	
	// Transition handler ───────────────────────────────────────────────────────
	public interface StateMachineTransitionHandler {
		
		/**
		 * Handle transition event
		 */
		void handleEvent(StateMachine sender, String srcState, String trgState, String event, Map<String, Object> extras);
		
	}

	// Transition internal ──────────────────────────────────────────────────────
	/**
	 * Internal Transition
	 */
	class StateMachineTransition {
		
		private String srcState = null;
		private String trgState = null;
		private String event = null;
		/**
		 * This may be null; processEvent then skips the handler step but still notifies the
		 * listener.
		 */
		private StateMachineTransitionHandler handler = null;

		public StateMachineTransition(String srcState, String trgState, String event, StateMachineTransitionHandler handler) {

			this.srcState = srcState;
			this.trgState = trgState;
			this.event = event;
			this.handler = handler;
			
		}

		// Getters ──────────────────────────────────────────────────────────────
		public final String getSrcState() {
			return srcState;
		}
		public final String getTrgState() {
			return trgState;
		}
		public final String getEvent() {
			return event;
		}
		public final StateMachineTransitionHandler getHandler() {
			return handler;
		}
		
	}
	
	// Data ─────────────────────────────────────────────────────────────────────
	private StateMachineListener listener = null;
	
	private String state = null;
	/**
	 * Keyed by source state, then by event. A source state gets its inner map on its first
	 * addTransition.
	 */
	private final Map<String, Map<String, StateMachineTransition>> transitions = new HashMap<String, Map<String, StateMachineTransition>>();

	// Constructor ──────────────────────────────────────────────────────────────
	/**
	 * Create a state machine
	 */
	public StateMachine(String firstState) {
		// The first state is not checked. A null state never matches any transition, because
		// addTransition rejects null source states.
		this.state = firstState;
	}
	
	// Handling event ───────────────────────────────────────────────────────────
	/**
	 * Process event
	 */
	public void processEvent(String event, Map<String, Object> extras) {
		
		// Find Transition
		StateMachineTransition transition = null;
		// Example: with idle -[play]-> playing registered, processEvent("play") from idle moves to
		// playing. Sending "play" again from playing finds no entry and only logs.
		final Map<String, StateMachineTransition> transitionsFromCurrentState = this.transitions.get(this.state);
		if(transitionsFromCurrentState != null) {
			transition = transitionsFromCurrentState.get(event);
		}
		
		// Check
		if(transition == null) {

			Log.d(this.getClass().getName(), "statemachine: no transition from state '" + this.state + "' with event '" + event + "'");
			
		}
		else {

			// Listener
			if(this.listener != null) {
				this.listener.willChangeStateTo(this, transition.getTrgState(), transition.getEvent(), extras);
			}

			// In transition to new state
			Log.d(this.getClass().getName(), String.format(Locale.ENGLISH, "statemachine: %s -[%s]-> %s", transition.getSrcState(), transition.getEvent(), transition.getTrgState()));
			// The state changes before the handler runs, so a handler calling getState() already
			// sees the target state. A nested processEvent call from a handler would start from
			// the target state.
			this.state = transition.getTrgState();

			// Transition handling
			if(transition.getHandler() != null) {
				transition.getHandler().handleEvent(this, transition.getSrcState(), transition.getTrgState(), transition.getEvent(), extras);
			}
			
			// Listener
			if(this.listener != null) {
				// Both "did" callbacks fire only after the handler returns. If the handler throws,
				// the state has already changed but neither callback is made.
				this.listener.didChangeStateFrom(this, transition.getSrcState(), transition.getEvent(), extras);
				this.listener.didChangeStateTo(this, transition.getTrgState(), transition.getEvent(), extras);
			}
			
		}

	}
	
	// Configuration ────────────────────────────────────────────────────────────
	/**
	 * Add a transition
	 */
	public void addTransition(String srcState, String trgState, String event, StateMachineTransitionHandler transitionHandler) {
		
		if(srcState == null) {
			throw new InvalidParameterException("srcState");
		}
		if(trgState == null) {
			throw new InvalidParameterException("trgState");
		}
		if(event == null) {
			throw new InvalidParameterException("event");
		}
		
		Map<String, StateMachineTransition> transitionsFromState = this.transitions.get(srcState);
		if(transitionsFromState == null) {
			transitionsFromState = new HashMap<String, StateMachineTransition>();
		}
		// Registering the same event twice for one source state throws, while the same event may
		// lead elsewhere from other source states. A null handler is accepted.
		if(transitionsFromState.get(event) != null) {
			throw new RuntimeException("Transition already registered for src state '" + srcState + "' and event '" + event + "'");
		}
		
		final StateMachineTransition transition = new StateMachineTransition(srcState, trgState, event, transitionHandler);
		transitionsFromState.put(event, transition);
		
		// For an existing inner map this put is a no-op; for a new one it is what stores the map.
		this.transitions.put(srcState, transitionsFromState);
		
	}
	
	// Setters / Getters ────────────────────────────────────────────────────────
	public final void setListener(StateMachineListener listener) {
		this.listener = listener;
	}
	public final String getState() {
		return state;
	}

}
