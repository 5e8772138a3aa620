package com.selvara.essencemotards.gasprice.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup shown over the window of its anchor view; a touch outside it or Back dismisses it. The
 * constructor does not call onCreate: a subclass calls it once its own fields are set.
 */
public abstract class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background is needed for the outside touches to reach the popup
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Builds the content and sets it with setContentView.
	 */
	protected abstract void onCreate();

	protected void setContentView(View root) {
		window.setContentView(root);
	}

	public void showQuickAction() {
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}
}
