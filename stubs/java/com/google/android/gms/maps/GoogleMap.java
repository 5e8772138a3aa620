/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: the map. No renderer is
 * rebuilt: its view is a plain background in a colour per map type, with each marker's icon drawn
 * at its place (the Web Mercator projection of the camera's target and zoom). It reports camera
 * changes after its first layout, after each move and when it is back in front, shows the
 * title and snippet of a tapped marker, and passes a tap on them to the info-window listener. It has
 * no my-location layer: no location of its own, and a location source is not used.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	final View view;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private Marker shownMarker = null;
	private OnCameraChangeListener cameraChangeListener = null;
	private OnInfoWindowClickListener infoWindowClickListener = null;

	GoogleMap(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(14 * density);
		view = new MapView(context);
	}

	/**
	 * Any type other than satellite or hybrid, terrain included, paints the normal colour, whereas
	 * the SDK draws terrain tiles for the terrain type.
	 */
	public void setMapType(int type) {
		mapType = type;
		view.invalidate();
	}

	/**
	 * Ignored, so no location dot or button appears, unlike the SDK's map once this is enabled.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Location getMyLocation() {
		return null;
	}

	public void setLocationSource(LocationSource source) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		view.invalidate();
		reportCameraChange();
	}

	/**
	 * Jumps at once and reports the change as moveCamera does, whereas the SDK moves the camera
	 * through a short animation.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * All zero until the view has a size.
	 */
	public Projection getProjection() {
		if (view.getWidth() == 0) {
			return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0))));
		}
		return new Projection(new VisibleRegion(new LatLngBounds(toLatLng(0, view.getHeight()), toLatLng(view.getWidth(), 0))));
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker();
		markers.put(marker, options);
		view.invalidate();
		return marker;
	}

	public void clear() {
		markers.clear();
		shownMarker = null;
		view.invalidate();
	}

	/** After the change is done, and only once the view has a size. */
	void reportCameraChange() {
		view.post(new Runnable() {
			@Override
			public void run() {
				if (view.getWidth() > 0 && cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	private double worldSize() {
		return 256 * density * Math.pow(2, camera.zoom);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize();
	}

	private double worldY(double latitude) {
		final double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private LatLng toLatLng(float x, float y) {
		final double worldX = worldX(camera.target.longitude) + x - view.getWidth() / 2.0;
		final double worldY = worldY(camera.target.latitude) + y - view.getHeight() / 2.0;
		final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
		return new LatLng(latitude, worldX / worldSize() * 360 - 180);
	}

	private RectF iconRect(MarkerOptions options) {
		final Bitmap icon = options.getIcon() != null ? options.getIcon().getBitmap() : null;
		final float width = icon != null ? icon.getWidth() : 0;
		final float height = icon != null ? icon.getHeight() : 0;
		final float x = (float) (worldX(options.getPosition().longitude) - worldX(camera.target.longitude) + view.getWidth() / 2.0) - options.getAnchorU() * width;
		final float y = (float) (worldY(options.getPosition().latitude) - worldY(camera.target.latitude) + view.getHeight() / 2.0) - options.getAnchorV() * height;
		return new RectF(x, y, x + width, y + height);
	}

	/** The info window: the title over the snippet, just above the marker's icon. */
	private RectF infoWindowRect(MarkerOptions options) {
		final RectF icon = iconRect(options);
		final float padding = 6 * density;
		final float width = Math.max(paint.measureText(text(options.getTitle())), paint.measureText(text(options.getSnippet()))) + 2 * padding;
		final float height = 2 * paint.getFontSpacing() + 2 * padding;
		return new RectF(icon.centerX() - width / 2, icon.top - height, icon.centerX() + width / 2, icon.top);
	}

	private static String text(String text) {
		return text != null ? text : "";
	}

	/** A tap on the shown info window passes it on; a tap on a marker shows its info window. */
	private void tap(float x, float y) {
		// The camera stays put on a marker tap, whereas the SDK's map by default also centres on
		// the tapped marker.
		if (shownMarker != null && infoWindowRect(markers.get(shownMarker)).contains(x, y)) {
			if (infoWindowClickListener != null) {
				infoWindowClickListener.onInfoWindowClick(shownMarker);
			}
			return;
		}
		shownMarker = null;
		for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
			if (iconRect(entry.getValue()).contains(x, y)) {
				shownMarker = entry.getKey();
			}
		}
		view.invalidate();
	}

	private final class MapView extends View {
		private final GestureDetector gestures;

		MapView(Context context) {
			super(context);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent event) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					tap(event.getX(), event.getY());
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestures.onTouchEvent(event);
			return true;
		}

		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			reportCameraChange();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF33502F : mapType == MAP_TYPE_HYBRID ? 0xFF7A8C63 : 0xFFEDE7D9);
			for (MarkerOptions options : markers.values()) {
				if (options.getIcon() != null) {
					final RectF icon = iconRect(options);
					canvas.drawBitmap(options.getIcon().getBitmap(), icon.left, icon.top, null);
				}
			}
			if (shownMarker != null) {
				final MarkerOptions options = markers.get(shownMarker);
				final RectF info = infoWindowRect(options);
				final float padding = 6 * density;
				paint.setColor(Color.WHITE);
				canvas.drawRect(info, paint);
				paint.setColor(0xFF212121);
				canvas.drawText(text(options.getTitle()), info.left + padding, info.top + padding - paint.ascent(), paint);
				canvas.drawText(text(options.getSnippet()), info.left + padding, info.top + padding - paint.ascent() + paint.getFontSpacing(), paint);
			}
		}
	}
}
