/*
 * Wraps a PopupWindow that sizes to its content and is centered in the window holding the anchor
 * view. The subclass sets its content through setContentView. showQuickAction then shows the
 * popup, and dismiss or an outside touch closes it.
 */
package com.selvara.promobiandroidagent.internal.media.action.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window shown over its anchor's screen and dismissed by a touch outside it. Subclasses
 * build their content in onCreate, which they call once their own fields are set.
 */
public abstract class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		// The popup uses the anchor's context, so it takes that screen's theme and resources.
		this.window = new PopupWindow(anchor.getContext());
		// a background lets a touch outside reach the window, which then dismisses itself
		this.window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.window.setOutsideTouchable(true);
		// Focusable lets the popup receive key events, so the back key dismisses it.
		this.window.setFocusable(true);
	}

	protected abstract void onCreate();

	protected void setContentView(View root) {
		this.window.setContentView(root);
	}

	public PopupWindow getWindow() {
		return this.window;
	}

	public void showQuickAction() {
		// The anchor only provides the window token. Gravity.CENTER with offsets 0,0 puts the
		// popup in the middle of that window wherever the anchor sits.
		this.window.showAtLocation(this.anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		this.window.dismiss();
	}
}
