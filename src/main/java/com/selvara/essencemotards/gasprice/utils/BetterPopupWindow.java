/*
 * Gives the app's popups a base type in this package; it adds nothing and passes the anchor
 * straight to the parent constructor.
 */
package com.selvara.essencemotards.gasprice.utils;

import android.view.View;

/**
 * The app's popups: the ad library's popup base (shown over the window of its anchor view, dismissed
 * by a touch outside it or Back). The constructor does not call onCreate: a subclass calls it once
 * its own fields are set.
 */
public abstract class BetterPopupWindow extends com.selvara.promobiandroidagent.internal.media.action.view.BetterPopupWindow {

	public BetterPopupWindow(View anchor) {
		super(anchor);
	}
}
