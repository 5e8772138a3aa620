/*
 * Shows gas stations as price markers on a Google map for the region currently in view. Each
 * camera change calls refreshStations, which builds a request tag from the visible bounds. After a
 * 1-second debounce on the main thread, it first shows stations from the local store and then
 * starts a remote request through apiService keyed by that tag. Both paths end in addItemsToMap: a
 * background task builds marker options and bitmaps, then the main thread replaces every marker
 * and records marker hash codes against station ids for info-window clicks. Remote results are
 * used only while their tag still matches the visible region, and the refreshing flag drives the
 * activity's progress indicator only while the fragment is visible.
 */
package com.selvara.essencemotards.gasprice.map;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.gasprice.location.GpsLocationManager;
import com.selvara.essencemotards.gasprice.model.BoundaryBox;
import com.selvara.essencemotards.gasprice.model.GasPrice;
import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.gasprice.service.GasStationServiceHelper;
import com.selvara.essencemotards.gasprice.service.GasStationServiceHelperFacade;
import com.selvara.essencemotards.gasprice.utils.BrandResource;
import com.selvara.essencemotards.gasprice.utils.routerapps.RouterAppsController;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.Q;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GasPriceMapFragment extends SherlockFragment implements DraggableMapFragment.DraggableWrapper.DraggableMapFragmentListener {
	/** Static Final */
	private static final int MIN_DELAY_BETWEEN_REQUEST = 1000;
	/**
	 * Prefix of every bounding-box request tag; getListStationsBboxActionTag appends the rounded
	 * bounds to it.
	 */
	private static final String LIST_STATIONS_BBOX_ACTION_TAG = new StringBuilder(GasPriceMapFragment.class.getName()).append(".LIST_STATIONS_BBOX_ACTION_TAG").toString();
	/**
	 * Zoom level centerMap applies when it moves the camera to the user's location.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 14;

	/** Members */
	private GpsLocationManager locationManager = null;
	/**
	 * Set by setUpMap or taken from the retained map fragment; while it is null, addItemsToMap and
	 * getListStationsBboxActionTag do nothing.
	 */
	private GoogleMap map = null;
	/**
	 * Created once in onCreate, started in onResume, stopped in onPause and destroyed in
	 * onDestroy; apiService also exposes it to the service facade.
	 */
	private ManagedObjectContext moc;

	/** Cache marker options */
	private final Map<Long, SoftReference<MarkerOptions>> cachedMarkerOptions = new HashMap<Long, SoftReference<MarkerOptions>>();
	/**
	 * Maps Marker.hashCode() to a station id; rebuilt each time the markers are replaced and read
	 * when an info window is clicked.
	 */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, Long> markerHashCodeToStationMapping = new HashMap<Integer, Long>();

	/**
	 * Main-looper handler that runs the debounced request, keeping the runnable field on the main
	 * thread.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only while a debounced request is waiting; cleared when it runs with an activity
	 * attached or when it is cancelled.
	 */
	private Runnable delayedRemoteListGasPricesRunnable = null;

	/** Refresh state */
	private AsyncTask<?, ?, ?> refreshMarkersTask = null;

	/**
	 * Last value passed to setUserVisibleHint; the progress indicator is touched only while this
	 * is true.
	 */
	private boolean visible = false;
	/**
	 * Last requested refreshing state, replayed to the activity when the fragment becomes visible.
	 */
	private boolean refreshing = false;

	/**
	 * One inflated marker view is reused to render every marker bitmap; it is built lazily on the
	 * first bitmap.
	 */
	private MarkerViewHolder markerViewHolder = null;

	/**
	 * Created on the first info-window click and reset in onCreateView.
	 */
	private RouterAppsController routerAppsController = null;

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its map, context and caches, across configuration changes, so
		// onCreate runs only once per instance.
		setRetainInstance(true);

		locationManager = new GpsLocationManager(getActivity().getApplicationContext());

		// Data model
		DataModel dataModel = DataModelManager.getInstance().getDataModel("essence", getActivity().getApplicationContext());
		// Main-thread data context for this fragment; the background marker task opens its own.
		moc = new ManagedObjectContext(getActivity().getApplicationContext(), dataModel);
	}



	/** 
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.gasprice_map_fragment, container, false);

		// init map
		final SupportMapFragment mapFragment = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map);

		// The first creation, or a restore after the process was killed (this fragment is new and
		// has no map yet), sets up and configures the map. After a configuration change the
		// retained map fragment already holds a configured map.
		if(savedInstanceState == null || map == null) {
			mapFragment.setRetainInstance(true);
			setUpMap();
		}else {
			// Keeps the map already configured on the retained instance, along with the listeners
			// set on it.
			map = mapFragment.getMap();
		}
		// The actions panel belongs to the activity of this view: a recreated one gets its own.
		routerAppsController = null;
		
		return view;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Location updates run only between onResume and onPause.
		locationManager.start();
		// Data model
		if (moc != null) {
			moc.start();
		}
		// Start gas station service
		final String listStationsBboxTag = getListStationsBboxActionTag();
		// The tag is null while the map is missing or its visible bounds are still all zero, as
		// happens before the map is laid out; no resume is attempted then.
		if (listStationsBboxTag != null) {
			// Passes the tag of the region visible now, so only work for that same region is
			// resumed.
			apiService.resume(listStationsBboxTag);
		}
		
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (moc != null) {
			moc.stop();
		}
		// Pausing needs no tag; onResume supplies the tag of whatever region is visible at that
		// time.
		apiService.pause();

		locationManager.stop();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Removes any pending debounced request so it cannot run after destruction; this must run
		// on the main thread, and lifecycle callbacks do.
		stopDelayedRemoteList();
		if (moc != null) {
			moc.destroy();
		}

		super.onDestroy();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Stored before the check, because setRefreshing reads it.
		visible = isVisibleToUser;
		if (visible) {
			// setRefreshing skips the activity while the fragment is hidden, so the stored state
			// is pushed again here.
			setRefreshing(refreshing);
		}
	}    

	/**
	 * Sets up the map if it has not already been instantiated, and configures it
	 * once it could be obtained from the {@link SupportMapFragment}.
	 */
	private void setUpMap() {
		// Do a null check to confirm that we have not already instantiated the map.
		boolean needConfig = false;
		// A non-null map means it was already obtained and configured, so configuration runs at
		// most once per map.
		if (map == null) {
			map= ((SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (map != null) {
				// The Map is verified. It is now safe to manipulate the map.
				needConfig = true;
			}
		}

		if (needConfig) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			// On click, the station id is looked up from the marker's hash code, the GasStation is
			// loaded from moc, and the actions panel is opened for it.
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (marker != null) {
						final Long objectId = markerHashCodeToStationMapping.get(marker.hashCode());
						final GasStation gasStation = (GasStation)moc.getObject(moc.getDataModel().getUri("GasStation", objectId));
						if (routerAppsController == null) {
							// Built lazily here because the actions layout must be found in the
							// activity that is currently attached.
							routerAppsController = new RouterAppsController(getActivity(), 
									locationManager, 
									getActivity().findViewById(R.id.gasstation_actions_layout));
						}
						routerAppsController.open(gasStation);
					}
				}
			});
			// Every camera change triggers a refresh, including the first centerMap move; the
			// debounce collapses bursts from panning.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					// Load LatLngBounds to query
					refreshStations();
				}
			});

			// Placed without animation for the initial view.
			centerMap(false);
		}
	}
	
	@Override
	public void onDragEnd() {
	}
	
	/**
	 * Prefers the map's own my-location fix and falls back to the location manager. When it falls
	 * back, it installs a one-shot LocationSource that pushes the device location to the map's
	 * location layer and then removes itself. If neither source has a location, the camera is left
	 * unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void centerMap(final boolean useAnimation) {
		Location current = map.getMyLocation();
		if (current == null) {
			current = locationManager.getDeviceLocation();
			if (locationManager.getDeviceLocation() != null) {
				map.setLocationSource(new LocationSource() {
					@Override
					public void activate(OnLocationChangedListener listener) {
						listener.onLocationChanged(locationManager.getDeviceLocation());
						map.setLocationSource(null);
					}

					@Override
					public void deactivate() {
					}
				});
			}
		}
		if (current != null) {
			final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(current.getLatitude(), current.getLongitude()), DEFAULT_ZOOM_LEVEL);
			// Animates only on request; setUpMap passes false for an immediate jump.
			if (useAnimation) { 
				map.animateCamera(update);
			}else {
				map.moveCamera(update);
			}
		}
	}

	/**
	 * Renders one marker into a new bitmap. The view is inflated, measured and laid out once at a
	 * fixed 82x46 dp; at density 2.0 that is 164x92 px. Later calls only update the texts and
	 * image and redraw. The first call needs an attached activity to build the view.
	 */
	private Bitmap getBitmapMarker(final GasPrice gasPrice, final GasStation gasStation) {
		if (markerViewHolder == null && getActivity() != null) {
			markerViewHolder = new MarkerViewHolder();		
			markerViewHolder.markerView =getActivity().getLayoutInflater().inflate(R.layout.gasstation_map_marker, null);

			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Bold.ttf");
			markerViewHolder.priceText = (TextView)markerViewHolder.markerView.findViewById(R.id.marker_price);
			markerViewHolder.priceText.setTypeface(tf);

			markerViewHolder.gasTypeText = (TextView)markerViewHolder.markerView.findViewById(R.id.marker_gastype);
			markerViewHolder.gasTypeText.setTypeface(tf);

			markerViewHolder.markerBrand = (ImageView)markerViewHolder.markerView.findViewById(R.id.marker_brand);

			// Force marker layout
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			markerViewHolder.markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
			final float density = getResources().getDisplayMetrics().density;
			// The cast truncates: at density 1.5, 82 dp gives 123 px and 46 dp gives 69 px.
			final int width = (int)(82 * density);
			final int height = (int)(46 * density);

			// EXACTLY fixes the measured size to these pixels whatever the content needs, so every
			// marker bitmap has the same size.
			final int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			final int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

			markerViewHolder.markerView.measure(measureSpecWidth, measureSpecHeight);
			// Layout is required because the view is never attached to a window; without it, draw
			// would not position the children.
			markerViewHolder.markerView.layout(0, 0, width, height);
		}

		// Three decimals in the device locale, so 1.5 becomes "1.500", or "1,500" in a locale that
		// uses a decimal comma.
		markerViewHolder.priceText.setText(String.format(Locale.getDefault(), "%.3f", gasPrice.getPrice()));
		markerViewHolder.markerBrand.setImageResource(BrandResource.getResourceId(gasStation.getBrand()));
		markerViewHolder.gasTypeText.setText(gasPrice.getGasTypeEnum().getDescription());
		// A new bitmap is needed on each call because the single view is redrawn for the next
		// station; ARGB_4444 uses two bytes per pixel.
		final Bitmap markerBitmap = Bitmap.createBitmap(markerViewHolder.markerView.getMeasuredWidth(), markerViewHolder.markerView.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
		markerBitmap.prepareToDraw();
		final Canvas canvas = new Canvas(markerBitmap);
		markerViewHolder.markerView.draw(canvas);

		return markerBitmap;
	}

	/**
	 * Separated here to cache marker options
	 */
	private MarkerOptions createMarkerForGasPrice(final GasPrice gasprice, GasStation gasStation) {
		final MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(gasStation.getLatitude(), gasStation.getLongitude()));
		options.title(gasStation.getName());
		options.draggable(false);
		options.snippet(gasStation.getAddress());
		// u=0 is the left edge and v=1 the bottom, so the bitmap's bottom-left corner sits on the
		// station's coordinates.
		options.anchor(0, 1); // Anchor at the bottom-left corner of the view

		return options;
	}

	/**
	 * Only station ids cross to the worker thread, where the stations are reloaded and turned into
	 * markers. local is true for the stored-data pass, which leaves the refreshing state alone;
	 * false marks a remote result, which ends it.
	 */
	private void addItemsToMap(final Collection<GasStation> objects, final boolean local) {
		if (map != null) {
			// Read here on the main thread, because a GoogleMap and its projection must be
			// accessed from the UI thread; the worker uses this snapshot.
			final LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
			final List<Long> itemsIds = new ArrayList<Long>(objects.size());
			for(GasStation gs : objects) {
				itemsIds.add(gs.getId());
			}
			if (refreshMarkersTask != null) {
				// A cancelled AsyncTask does not get onPostExecute, so only the newest task's
				// markers reach the map.
				refreshMarkersTask.cancel(true);
			}
			refreshMarkersTask = new AsyncTask<Void, Void, Map<MarkerOptions, Long>>(){
				@Override
				protected Map<MarkerOptions, Long> doInBackground(Void... params) {
					// Looper.prepare throws if the thread already has a Looper, hence the check;
					// pool threads keep it across tasks.
					if(Looper.myLooper() == null) {
						Looper.prepare();
					}
					Map<MarkerOptions, Long> result = null;
					if (getActivity() != null) {
						final DataModel dataModel = DataModelManager.getInstance().getDataModel("essence", getActivity().getApplicationContext());
						// A separate context on the worker thread, apart from the fragment's
						// main-thread moc.
						final ManagedObjectContext moc = new ManagedObjectContext(getActivity().getApplicationContext(), dataModel);
						@SuppressWarnings("unchecked")
						final List<GasStation> filteredObjects = (List<GasStation>)moc.getObjects("GasStation").filter("id", itemsIds).result();
						result = new HashMap<MarkerOptions, Long>();
						final User user = User.getDefaultUser(getActivity().getApplicationContext());
						// With no default user the result stays empty, and onPostExecute then
						// clears every marker.
						if (user != null) {
							for (final GasStation gasStation : filteredObjects) {
								// A cancel or detach ends the loop and returns the markers built
								// so far.
								if (isCancelled() || getActivity() == null) {
									return result;
								}

								// Uses the price for the user's preferred fuel type; a station
								// without one is logged and skipped.
								final GasPrice gasPrice = gasStation.getGasPrice(user.getPreferedGasType());
								if (gasPrice == null) {
									Log.e(getClass().getName(), "Invalid gasprice for station " + gasStation);
									continue;
								}
								MarkerOptions markerOptions = null;
								// Stations outside the bounds captured at call time get no marker,
								// even if the query or the remote list returned them.
								if (visibleBounds.contains(new LatLng(gasStation.getLatitude(), gasStation.getLongitude()))) {
									final SoftReference<MarkerOptions> ref = cachedMarkerOptions.get(gasStation.getId());
									if (ref != null) {
										markerOptions = ref.get();
									}

									// Reached on a cache miss or when the soft reference was
									// already cleared.
									if (markerOptions == null) {
										markerOptions = createMarkerForGasPrice(gasPrice, gasStation);
										cachedMarkerOptions.put(gasStation.getId(), new SoftReference<MarkerOptions>(markerOptions));
									}
									// The icon is always recreated
									final Bitmap bitmap = getBitmapMarker(gasPrice, gasStation);
									// The descriptor keeps the bitmap until the marker is added, so it is not recycled.
									markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
									
									// Keys are the options objects, so a cached options object for
									// the same station is reused with its new icon.
									result.put(markerOptions, gasStation.getId());
								}
							}
						}	
					}

					return result;
				}

				@Override
				protected void onPostExecute(Map<MarkerOptions, Long> result) {
					// Runs on the main thread; clearing the map and mapping first means the map
					// shows exactly this result.
					map.clear();
					markerHashCodeToStationMapping.clear();
					if (result != null) {
						for (Map.Entry<MarkerOptions, Long> entry : result.entrySet()) {
							if (!isCancelled()) {
								final Marker marker = map.addMarker(entry.getKey());
								// The Marker returned by addMarker supplies the key that the
								// info-window listener later looks up.
								markerHashCodeToStationMapping.put(marker.hashCode(), entry.getValue());
							}
						}
					}
					if (!isCancelled()) {
						// Only a remote result ends the refreshing state; the stored-data pass
						// keeps the indicator running.
						if (!local) {
							setRefreshing(false);
						}
					}
				};
			}.execute(); 
		}
	}

	/**
	 * Builds prefix plus south, north, west and east, rounded to three decimals in ENGLISH so the
	 * separator is always a dot. For southwest (48.8501, 2.3) and northeast (48.9, 2.4), it gives
	 * prefix-48.850-48.900-2.300-2.400. It returns null when there is no map or all four corners
	 * are zero, and regions that round the same share a tag.
	 */
	private final String getListStationsBboxActionTag() {
		String result = null;
		if (map != null) {
			final VisibleRegion visible = map.getProjection().getVisibleRegion();
			if (visible != null) {
				if ((visible.latLngBounds.northeast.latitude != 0) ||
						(visible.latLngBounds.northeast.longitude != 0) ||
						(visible.latLngBounds.southwest.latitude != 0) ||
						(visible.latLngBounds.southwest.longitude != 0)) {
					result = String.format(Locale.ENGLISH, "%s-%.3f-%.3f-%.3f-%.3f",
							LIST_STATIONS_BBOX_ACTION_TAG, 
							visible.latLngBounds.southwest.latitude, visible.latLngBounds.northeast.latitude, 
							visible.latLngBounds.southwest.longitude, visible.latLngBounds.northeast.longitude);
				}
			}
		}
		return result;
	}

	private final void refreshStations() {
		final String actionTag = getListStationsBboxActionTag();
		if (actionTag != null) {
			setRefreshing(true);
			// The indicator turns on at once, while the request waits for the debounce.
			scheduleRemoteList(actionTag);
		}
	}

	private final void scheduleRemoteList(final String actionTag) {
		// The handler and runnable field are main-thread state, so any other thread is rejected
		// with an exception.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException();
		}
		Log.d(getClass().getName(), "will delayed remote list in " + MIN_DELAY_BETWEEN_REQUEST + "ms");
		// Drops any earlier pending request so each new position restarts the 1000 ms wait.
		stopDelayedRemoteList();
		delayedRemoteListGasPricesRunnable = new Runnable() {
			@Override
			public void run() {
				// If the fragment is detached when this fires, nothing runs and the field stays
				// set until stopDelayedRemoteList clears it.
				if (getActivity() != null) {
					Log.d(getClass().getName(), "delayed remote list gasprices on map: " + actionTag);
					// Stored stations appear first; the remote result's addItemsToMap later
					// cancels that task if it is still running.
					fetchLocal();
					apiService.start(actionTag);
					delayedRemoteListGasPricesRunnable = null;
				}
			}
		};
		mainThreadHandler.postDelayed(delayedRemoteListGasPricesRunnable, MIN_DELAY_BETWEEN_REQUEST);
	}

	/**
	 * Queries the local store for stations whose latitude and longitude fall inside the visible
	 * bounds, capped at 100, and draws them as a local pass.
	 */
	private void fetchLocal() {
		if (getActivity() != null) {
			final VisibleRegion visible = map.getProjection().getVisibleRegion();
			if (visible != null) {
				Q q = new Q("latitude", ">=", visible.latLngBounds.southwest.latitude);
				q = q.combine(new Q("latitude", "<=", visible.latLngBounds.northeast.latitude));
				q = q.combine(new Q("longitude", ">=", visible.latLngBounds.southwest.longitude));
				q = q.combine(new Q("longitude", "<=", visible.latLngBounds.northeast.longitude));
				@SuppressWarnings("unchecked")
				final List<GasStation> listGasStations = (List<GasStation>)moc.getObjects(moc.getDataModel().getEntity("GasStation")).filter(q).limit(100).result();

				addItemsToMap(listGasStations, true);
			}
		}
	}

	/**
	 * Callbacks for the service facade. The request and its completion both re-check that the tag
	 * still matches the visible region, so results for a region the user has left are not
	 * requested or drawn.
	 */
	private final GasStationServiceHelperFacade apiService = new GasStationServiceHelperFacade() {

		@Override
		public final String performServiceHelperRequest(final String requestTag) {		
			final String listStationsBboxTag = getListStationsBboxActionTag();

			// A tag that no longer matches the current bounds is logged and yields null instead of
			// a service call.
			if (requestTag != null && requestTag.equals(listStationsBboxTag)) {
				final VisibleRegion visible = map.getProjection().getVisibleRegion();
				if (visible != null) {
					final BoundaryBox bbox = new BoundaryBox(visible.latLngBounds.southwest.latitude, 
							visible.latLngBounds.northeast.latitude, 
							visible.latLngBounds.southwest.longitude, 
							visible.latLngBounds.northeast.longitude);
					// The box is passed as south, north, west, east, the same order used in the
					// tag.
					return GasStationServiceHelper.getInstance().listGasStations(bbox);
				}
			}
			Log.i(getClass().getName(), "request with tag: " + requestTag + " is out of date, do nothing !");
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void onCompleteRequest(final String requestTag, final boolean success, final Object resultData) {
			// A completion for another region is ignored and leaves the refreshing state
			// unchanged.
			if (requestTag.equals(getListStationsBboxActionTag())) {
				// A successful result that is not a Collection is neither drawn nor reported, and
				// refreshing stays on.
				if (success && resultData != null) {					
					if (resultData instanceof Collection<?>) {
						addItemsToMap((Collection<GasStation>)resultData, false);
					}
				}else {
					Log.e(getClass().getName(), "fail to remote list stations bbox: " + resultData);
					// On failure or a null result, a short toast is shown and refreshing is
					// cleared.
					Toast.makeText(getActivity(), "Impossible de mettre à jour les stations", Toast.LENGTH_SHORT).show();
					setRefreshing(false);
				}
			}
		}

		@Override
		public final void onResumeRequestDidSucceed(String tag) {
			// Clears refreshing, then redraws from the local store for the current bounds.
			setRefreshing(false);
			fetchLocal();
		}

		@Override
		public ManagedObjectContext getManagedObjectContext() {
			// Gives the facade the fragment's main-thread context, the one started and stopped
			// with the lifecycle.
			return moc;
		}
	};

	/**
	 * Must run on the main thread, like scheduleRemoteList, since both touch the runnable field
	 * and the handler.
	 */
	private final void stopDelayedRemoteList() {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException();
		}
		if (delayedRemoteListGasPricesRunnable != null) {
			Log.d(getClass().getName(), "stop delayed remote list");
			mainThreadHandler.removeCallbacks(delayedRemoteListGasPricesRunnable);
			delayedRemoteListGasPricesRunnable = null;
		}
	}

	private final void setRefreshing(final boolean isRefreshing) {
		// The comparison only skips a redundant write; the activity indicator is still updated on
		// every call while visible.
		if (refreshing != isRefreshing) {
			refreshing = isRefreshing;			
		}
		// Only when visible and hosted by GasPriceActivity; otherwise the state is kept for
		// setUserVisibleHint to replay.
		if (visible && getActivity() instanceof GasPriceActivity) {
			((GasPriceActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(isRefreshing);
		}
	}

	/**
	 * Views of the single reusable marker layout, looked up once in getBitmapMarker so later
	 * renders skip findViewById.
	 */
	static class MarkerViewHolder{
		public TextView gasTypeText = null;
		public TextView priceText = null;
		public ImageView markerBrand = null;
		public View markerView = null;
	}
	
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the three map-type choices handled in onOptionsItemSelected.
		inflater.inflate(R.menu.gasprice_map_menu, menu);
	}

	/**
	 * Switches the map type for the three menu items and returns true for them; any other id
	 * returns false, leaving it to other handlers.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		
		switch(item.getItemId()) {
		case R.id.menu_item_hybrid:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			done = true;
			break;
		case R.id.menu_item_satellite:
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			done = true;
			break;
		case R.id.menu_item_standard:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			done = true;
			break;
		}
		return done;
	}

}
