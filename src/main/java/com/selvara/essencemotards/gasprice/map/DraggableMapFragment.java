/*
 * Wraps the map fragment's view in a FrameLayout that watches touches on their way to the map, and
 * tells the hosting activity when a touch held longer than a short threshold is released.
 * onCreateView puts the map view inside the wrapper and returns the wrapper, while getView returns
 * the inner map view. The wrapper records the press time on each down event and checks it on up.
 */
package com.selvara.essencemotards.gasprice.map;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class DraggableMapFragment extends SupportMapFragment {
    /**
     * Set in onCreateView; null before that call.
     */
    private View originalContentView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        originalContentView = super.onCreateView(inflater, parent, savedInstanceState);

        DraggableWrapper touchView = new DraggableWrapper(getActivity());
        touchView.addView(originalContentView);

        return touchView;
    }

    @Override
    public View getView() {
        return originalContentView;
    }

    static class DraggableWrapper extends FrameLayout {
        public interface DraggableMapFragmentListener {
            public void onDragEnd();
        }

        private static final long DRAG_MIN_TIME = 50;

        private long lastTouched = 0;

        private DraggableMapFragmentListener listener = null;

        public DraggableWrapper(Context context) {
            super(context);

            try {
                // The hosting activity must implement the listener, or construction fails with a
                // ClassCastException naming that context.
                listener = ((DraggableMapFragmentListener) context);
            }
            catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement DraggableMapFragmentListener");
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouched = SystemClock.uptimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    final long now = SystemClock.uptimeMillis();

                    // Example: down at 1000 ms and up at 1040 ms gives 40, not above 50, so no
                    // callback; a 60 ms press calls onDragEnd.
                    if (now - lastTouched > DRAG_MIN_TIME) {
                        listener.onDragEnd();
                    }

                    break;
                default:
                    break;
            }

            // Every event is still forwarded, so the map keeps its own gesture handling.
            return super.dispatchTouchEvent(ev);
        }
    }
}
