/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: the map's fragment; its view is
 * the plain view of the stand-in GoogleMap, kept with the map while the fragment is retained.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap(inflater.getContext());
		} else if (map.view.getParent() != null) {
			((ViewGroup) map.view.getParent()).removeView(map.view);
		}
		return map.view;
	}

	/** Back in front, the map draws again and reports its camera, as the real one does. */
	@Override
	public void onResume() {
		super.onResume();
		if (map != null) {
			map.reportCameraChange();
		}
	}

	public GoogleMap getMap() {
		return map;
	}
}
