/*
 * Image button that dims its image while pressed: touch down sets the image alpha to 204 of 255,
 * and release or cancel restores 255.
 */
package com.selvara.promobiandroidagent.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public final class HighlightedImageButton extends ImageButton {

	public HighlightedImageButton(Context context) {
		super(context);
	}

	public HighlightedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HighlightedImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final boolean onTouchEvent(final MotionEvent event) {
		// A value of -1 means leave the alpha unchanged, as happens for moves.
		int alpha = -1;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			alpha = 204;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			alpha = 255;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			alpha = 255;
		}
		if (alpha != -1) {
			try {
				setImageAlpha(alpha);
			} catch (NoSuchMethodError ex) {
				setAlpha(alpha);
			}
		}

		// The event is always passed on, so normal click handling still runs.
		return super.onTouchEvent(event);
	}
}
