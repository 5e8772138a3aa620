/*
 * Drives a current state through a table of transitions. addTransition fills a map keyed by source
 * state and then by event. processEvent looks up the current state and the event, moves to the
 * target state, and calls the transition's handler and the single listener in a fixed order.
 * States and events are compared with equals and hashCode, since both are HashMap keys.
 */
package com.selvara.orm.internals;

import com.selvara.logutils.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Object-keyed state machine (states and events may be enums): at most one transition per source
 * state and event, and unmatched events are only logged.
 */
public class StateMachine {
	
	// Listener ─────────────────────────────────────────────────────────────────
	public interface StateMachineListener {
		
		void willChangeStateTo(StateMachine sender, Object trgState, Object event, Map<String, Object> extras);
		void didChangeStateFrom(StateMachine sender, Object srcState, Object event, Map<String, Object> extras);
		void didChangeStateTo(StateMachine sender, Object trgState, Object event, Map<String, Object> extras);
		
	}
	
	// Transition handler ───────────────────────────────────────────────────────
	public interface StateMachineTransitionHandler {
		
		void handleEvent(StateMachine sender, Object srcState, Object trgState, Object event, Map<String, Object> extras);
		
	}

	// Transition internal ──────────────────────────────────────────────────────
	private static class StateMachineTransition {
		
		private final Object srcState;
		private final Object trgState;
		private final Object event;
		private final StateMachineTransitionHandler handler;

		StateMachineTransition(Object srcState, Object trgState, Object event, StateMachineTransitionHandler handler) {
			this.srcState = srcState;
			this.trgState = trgState;
			this.event = event;
			this.handler = handler;
		}
		
	}
	
	// Data ─────────────────────────────────────────────────────────────────────
	private StateMachineListener listener = null;
	
	/**
	 * Becomes trgState before the handler runs, so getState inside the handler already returns the
	 * new state, while inside willChangeStateTo it still returns the old one.
	 */
	private Object state = null;
	/**
	 * Keyed by source state, then by event.
	 */
	private final Map<Object, Map<Object, StateMachineTransition>> transitions = new HashMap<Object, Map<Object, StateMachineTransition>>();

	// Constructor ──────────────────────────────────────────────────────────────
	public StateMachine(Object firstState) {
		this.state = firstState;
	}
	
	// Handling event ───────────────────────────────────────────────────────────
	/**
	 * Calls willChangeStateTo, sets the state, runs the handler, then didChangeStateFrom and
	 * didChangeStateTo.
	 */
	public void processEvent(Object event, Map<String, Object> extras) {
		
		// extras is passed unchanged to the handler and to every listener call; this class never
		// reads it.
		StateMachineTransition transition = null;
		// A null state or event also works, as HashMap accepts null keys.
		final Map<Object, StateMachineTransition> transitionsFromCurrentState = this.transitions.get(this.state);
		if (transitionsFromCurrentState != null) {
			transition = transitionsFromCurrentState.get(event);
		}
		
		// An unknown event leaves the state alone and makes no callbacks.
		if (transition == null) {
			Log.d(this.getClass().getName(), "statemachine: no transition from state '" + this.state + "' with event '" + event + "'");
		}
		else {
			if (this.listener != null) {
				this.listener.willChangeStateTo(this, transition.trgState, transition.event, extras);
			}

			// Example text: "statemachine: IDLE -[START]-> RUNNING", built from each object's
			// toString.
			Log.d(this.getClass().getName(), String.format(Locale.ENGLISH, "statemachine: %s -[%s]-> %s", transition.srcState, transition.event, transition.trgState));
			this.state = transition.trgState;

			if (transition.handler != null) {
				// A handler that calls processEvent again starts from the target state, and that
				// nested transition's listener calls all come before this one's didChangeStateFrom
				// and didChangeStateTo.
				transition.handler.handleEvent(this, transition.srcState, transition.trgState, transition.event, extras);
			}
			
			if (this.listener != null) {
				this.listener.didChangeStateFrom(this, transition.srcState, transition.event, extras);
				this.listener.didChangeStateTo(this, transition.trgState, transition.event, extras);
			}
		}

	}
	
	// Configuration ────────────────────────────────────────────────────────────
	/**
	 * The handler may be null.
	 */
	public void addTransition(Object srcState, Object trgState, Object event, StateMachineTransitionHandler transitionHandler) {
		
		Map<Object, StateMachineTransition> transitionsFromState = this.transitions.get(srcState);
		if (transitionsFromState == null) {
			transitionsFromState = new HashMap<Object, StateMachineTransition>();
			this.transitions.put(srcState, transitionsFromState);
		}
		// Adding the same source state and event again replaces the earlier transition.
		transitionsFromState.put(event, new StateMachineTransition(srcState, trgState, event, transitionHandler));
		
	}
	
	// Setters / Getters ────────────────────────────────────────────────────────
	public final void setListener(StateMachineListener listener) {
		// Only one listener is held; a new one replaces the old, and null turns notifications off.
		this.listener = listener;
	}
	public final Object getState() {
		return state;
	}

}
