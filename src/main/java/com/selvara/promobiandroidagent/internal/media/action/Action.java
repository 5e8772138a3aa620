/*
 * Pairs a display title with a Runnable; both start null and are set only through the constructors
 * or setters, and nothing in this class runs the Runnable.
 */
package com.selvara.promobiandroidagent.internal.media.action;

/**
 * Represent an action
 */
public final class Action {

	private String title = null;
	
	/**
	 * Stays null when built with the no-argument or title-only constructor, so getAction can
	 * return null.
	 */
	private Runnable action = null;
	
	public Action() {}
	
	public Action(String title) {
		this();
		this.title = title;
	}
	
	public Action(String title, Runnable action) {
		this();
		this.title = title;
		this.action = action;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final Runnable getAction() {
		return action;
	}
	
	public final void setAction(Runnable action) {
		this.action = action;
	}
	
}
