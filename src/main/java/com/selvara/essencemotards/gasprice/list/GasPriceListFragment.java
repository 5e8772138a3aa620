/*
 * Shows gas stations near the device's current location in a list and refreshes it when the
 * location changes, when the refresh menu item is picked, when the list is empty at attach time,
 * or on resume after a long pause or a change of preferred gas type. Each refresh goes through
 * refreshStations: it marks the fragment as refreshing, fills the list at once from the local
 * store within a bounding box, then schedules a debounced remote request through apiService.
 * Requests are keyed by an action tag built from the current coordinates, so work started for an
 * older position is skipped or ignored. One main-thread Handler drives both the debounce and the
 * long-pause timer.
 */
package com.selvara.essencemotards.gasprice.list;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.gasprice.adapter.GasStationArrayAdapter;
import com.selvara.essencemotards.gasprice.location.GpsLocationManager;
import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.gasprice.service.GasStationServiceHelper;
import com.selvara.essencemotards.gasprice.service.GasStationServiceHelperFacade;
import com.selvara.essencemotards.gasprice.utils.GeoLocation;
import com.selvara.essencemotards.gasprice.utils.routerapps.RouterAppsController;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.ManagedObjectContextManager;
import com.selvara.orm.Q;
import com.selvara.orm.models.ManagedObject;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class GasPriceListFragment extends SherlockListFragment {
	/**
	 * Prefix of the request tag; getListStationsActionTag appends the latitude and longitude to
	 * it.
	 */
	private static final String LIST_STATIONS_ACTION_TAG = GasPriceListFragment.class.getName() + ".LIST_STATIONS_ACTION_TAG";

	/**
	 * Debounce delay in milliseconds before the remote list request starts.
	 */
	private static final int MIN_DELAY_BETWEEN_REQUEST = 500;
	/**
	 * Half-size of the box used by fetchLocal, with the mean Earth radius below passed to the same
	 * bounding-box calculation.
	 */
	private static final double LOCAL_FETCH_DISTANCE_IN_KM = 10;
	private static final double LOCAL_FETCH_AVERAGE_EARTH_RADIUS_IN_KM = 6371.01;

	private GpsLocationManager locationManager = null;
	private GasStationArrayAdapter gasStationArrayAdapter = null;

	/**
	 * Pending debounced remote request; null when none is queued.
	 */
	private Runnable delayedRemoteListGasStationRunnable = null;

	private MenuItem refreshItem = null;

	/**
	 * refreshing drives the empty text, the refresh item and the progress spinner; visible mirrors
	 * the user-visible hint so menu and spinner changes happen only for the shown fragment.
	 */
	private boolean refreshing = false;
	private boolean visible = false;

	private ManagedObjectContext moc = null;
	/**
	 * Preferred gas type at the last scheduled refresh, compared in onResume to detect a
	 * preference change.
	 */
	private GasTypeEnum lastGasTypeUsed = null;

	private RouterAppsController routerAppsController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is kept across configuration changes, so the adapter, context and location
		// manager built here survive and onCreate does not rebuild them.
		setRetainInstance(true);

		locationManager = new GpsLocationManager(getActivity().getApplicationContext());
		// Every location update triggers a refresh, which restarts the debounce.
		locationManager.setListener(new GpsLocationManager.GpsLocationManagerListener() {
			public void deviceDidUpdateLocation(final Location newLocation) {
				Log.i(getClass().getName(), "locationDidChange: " + newLocation);
				refreshStations();
			}
		});

		gasStationArrayAdapter = new GasStationArrayAdapter(getActivity().getApplicationContext(), locationManager);

		// The same context is handed to apiService through getManagedObjectContext and queried by
		// fetchLocal.
		DataModel dataModel = DataModelManager.getInstance().getDataModel("essence", getActivity().getApplicationContext());
		moc = ManagedObjectContextManager.getInstance().getManagedObjectContext(getActivity().getApplicationContext(), dataModel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.gasprice_list_fragment, container, false);

		// Configure the listview: divider
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);

		// View header : spacer
		final ViewGroup listHeader = (ViewGroup) inflater.inflate(R.layout.gasprice_list_header, listView, false);
		// The header is added as not selectable, so list positions are offset by one from adapter
		// positions; onListItemClick uses getItemAtPosition to handle that.
		listView.addHeaderView(listHeader, null, false);

		// The actions panel belongs to the activity of this view: a recreated one gets its own.
		routerAppsController = null;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(gasStationArrayAdapter);
		// A retained instance that already holds stations skips the refresh when its activity is
		// recreated.
		if (gasStationArrayAdapter.isEmpty()) {
			refreshStations();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		final Object selectedObject = listView.getItemAtPosition(position);
		// The header item carries no data, so the type check keeps header clicks from opening the
		// actions panel.
		if (selectedObject != null && selectedObject instanceof GasStation) {
			final GasStation station = (GasStation) selectedObject;
			// Created lazily on the first click, against the actions layout of the current
			// activity.
			if (this.routerAppsController == null) {
				this.routerAppsController = new RouterAppsController(this.getActivity(), this.locationManager, this.getActivity().findViewById(R.id.gasstation_actions_layout));
			}
			this.routerAppsController.open(station);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming before the long-pause timer fires cancels it, so the flag stays false.
		if (delayedRefreshDataRunnable != null) {
			mainThreadHandler.removeCallbacks(delayedRefreshDataRunnable);
			delayedRefreshDataRunnable = null;
		}

		locationManager.start();
		refreshPanels();

		// If we where on pause that long, refresh data
		if (shouldRefreshDataAfterALongPause || (lastGasTypeUsed != null && lastGasTypeUsed != User.getDefaultUser(getActivity()).getPreferedGasType())) {
			refreshStations();
		}

		final String actionTag = getListStationsActionTag();
		// Without a known location there is no tag, so nothing is resumed.
		if (actionTag != null) {
			apiService.resume(actionTag);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		apiService.pause();
		locationManager.stop();
		// The flag is reset here and set to true only if the fragment stays paused for
		// REFRESH_AFTER_LONG_PAUSE_DELAY milliseconds.
		shouldRefreshDataAfterALongPause = false;

		delayedRefreshDataRunnable = new Runnable() {
			public void run() {
				shouldRefreshDataAfterALongPause = true;
				delayedRefreshDataRunnable = null;
			}
		};
		mainThreadHandler.postDelayed(delayedRefreshDataRunnable, REFRESH_AFTER_LONG_PAUSE_DELAY);
	}

	private void refreshPanels() {

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Reapplying the current state when becoming visible updates the menu and spinner, which
		// setRefreshing skips while invisible.
		visible = isVisibleToUser;
		if (visible) {
			setRefreshing(refreshing);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.gasprice_list_menu, menu);

		refreshItem = menu.findItem(R.id.menu_item_refresh);
		// While refreshing, the refresh item is hidden and the indeterminate progress is shown
		// instead.
		refreshItem.setVisible(!refreshing);

		if (getActivity() instanceof GasPriceActivity) {
			((GasPriceActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(refreshing);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_refresh) {
			refreshStations();
			return true;
		}

		return false;
	}

	/* ************************************************************
	 * 
	 * 
	 * Fetching GasStations
	 * 
	 * 
	 * ********************************************************** */
	private final void scheduleRemoteList(final String actionTag) {
		// The pending runnable and the other fields are touched without synchronization, so the
		// call must come from the main thread.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException();
		}

		lastGasTypeUsed = User.getDefaultUser(getActivity()).getPreferedGasType();
		// Local results show immediately, before the remote answer arrives.
		fetchLocal();

		Log.d(getClass().getName(), "will delayed remote list in " + MIN_DELAY_BETWEEN_REQUEST + "ms");
		// Any earlier pending request is cancelled: three location updates 200 ms apart post only
		// one request, which runs 500 ms after the last update.
		stopDelayedRemoteList();
		delayedRemoteListGasStationRunnable = new Runnable() {
			public void run() {
				Log.d(getClass().getName(), "delayed remote list gasprices on list: " + actionTag);
				apiService.start(actionTag);
				delayedRemoteListGasStationRunnable = null;
			}
		};
		mainThreadHandler.postDelayed(delayedRemoteListGasStationRunnable, MIN_DELAY_BETWEEN_REQUEST);
	}

	private final void stopDelayedRemoteList() {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException();
		}

		if (delayedRemoteListGasStationRunnable != null) {
			Log.d(getClass().getName(), "stop delayed remote list");
			mainThreadHandler.removeCallbacks(delayedRemoteListGasStationRunnable);
			delayedRemoteListGasStationRunnable = null;
		}
	}

	private void setEmptyText(final String text) {
		// getListView needs the fragment's view, so the text is only set while the fragment is
		// visible.
		if (isVisible()) {
			final TextView emptyTextView = (TextView) getListView().getEmptyView();
			if (emptyTextView != null) {
				emptyTextView.setText(text);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private final void setRefreshing(final boolean refreshing) {
		// The empty text changes only on a real transition; the menu update below runs every call.
		if (this.refreshing != refreshing) {
			this.refreshing = refreshing;
			if (this.refreshing) {
				setEmptyText("Chargement en cours...");
			} else {
				setEmptyText("Aucune donn\u00e9e disponible");
			}
		}

		if (visible) {
			// The item is changed and the menu invalidated only when its visibility does not
			// already match the state.
			if (refreshItem != null && refreshItem.isVisible() == refreshing) {
				refreshItem.setVisible(!refreshing);
				if (getActivity() != null) {
					try {
						getActivity().invalidateOptionsMenu();
					} catch (NoSuchMethodError e) {
						// fail gracefully if Sherlock fails to call this method on a pre-HC device
					}
				}
			}

			if (getActivity() instanceof GasPriceActivity) {
				((GasPriceActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(refreshing);
			}
		}
	}

	private final void refreshStations() {
		final String actionTag = getListStationsActionTag();
		// With no location fix, nothing is scheduled and the refreshing state is left as it is.
		if (actionTag != null) {
			setRefreshing(true);
			scheduleRemoteList(actionTag);
		}
	}

	private final String getListStationsActionTag() {
		final Location location = locationManager.getDeviceLocation();
		// For example 48.8566 and 2.3522 give the prefix followed by -48.856600-2.352200;
		// Locale.ENGLISH keeps the dot as decimal separator so tags compare equal whatever the
		// device locale.
		return location != null ? String.format(Locale.ENGLISH, "%s-%f-%f", LIST_STATIONS_ACTION_TAG, location.getLatitude(), location.getLongitude()) : null;
	}

	private final GasStationServiceHelperFacade apiService = new GasStationServiceHelperFacade() {
		@Override
		public final String performServiceHelperRequest(final String actionTag) {
			// The tag is rebuilt when the request runs; if the device moved since scheduling, it
			// no longer matches and null is returned instead of fetching for a stale position.
			final String currentActionTag = getListStationsActionTag();
			if (actionTag != null && actionTag.equals(currentActionTag)) {
				Log.i(getClass().getName(), "list stations: " + actionTag);
				final Location location = locationManager.getDeviceLocation();
				return GasStationServiceHelper.getInstance().listNearGasStations(location);
			} else {
				return null;
			}
		}

		@Override
		public final void onCompleteRequest(final String actionTag, final boolean succeed, final Object result) {
			// Results for a tag other than the current location's are ignored.
			if (actionTag.equalsIgnoreCase(getListStationsActionTag())) {
				setRefreshing(false);

				Log.i(getClass().getName(), "result stations: " + actionTag);
				// A successful collection replaces the adapter contents; any other outcome shows a
				// toast and a failure empty text.
				if (succeed && result != null) {
					if (result instanceof Collection<?>) {
						gasStationArrayAdapter.setGasStations((Collection<GasStation>) result);
					}
				} else {
					Log.e(getClass().getName(), "fail to remote list stations: " + result);
					Toast.makeText(getActivity(), "Impossible de mettre \u00e0 jour les stations", Toast.LENGTH_SHORT).show();
					setEmptyText("Echec de mise \u00e0 cours");
				}
			}
		}

		@Override
		public void onResumeRequestDidSucceed(final String actionTag) {
			// After a resumed request succeeds, the list is reloaded from the local store.
			setRefreshing(false);
			fetchLocal();
		}

		@Override
		public ManagedObjectContext getManagedObjectContext() {
			return moc;
		}
	};

	/* ************************************************************
	 * 
	 * 
	 * Fetching Local Only
	 * 
	 * 
	 * ********************************************************** */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Long-pause timer and flag used by onPause and onResume.
	 */
	private Runnable delayedRefreshDataRunnable = null;
	private boolean shouldRefreshDataAfterALongPause = false;
	private static final int REFRESH_AFTER_LONG_PAUSE_DELAY = 5000;

	private void fetchLocal() {
		final Location location = locationManager.getDeviceLocation();
		if (location != null) {
			final GeoLocation currentLocation = GeoLocation.fromLocation(location);
			// Index 0 is used as the lower corner and index 1 as the upper corner of the box in
			// the predicates below.
			final GeoLocation[] boundingCoordinates = currentLocation.boundingCoordinates(LOCAL_FETCH_DISTANCE_IN_KM, LOCAL_FETCH_AVERAGE_EARTH_RADIUS_IN_KM);

			// Four range conditions bound latitude and longitude to the box.
			Q stationPredicate = new Q("latitude", ">=", boundingCoordinates[0].getLatitudeInDegrees());
			stationPredicate = stationPredicate.combine(new Q("latitude", "<=", boundingCoordinates[1].getLatitudeInDegrees()));
			stationPredicate = stationPredicate.combine(new Q("longitude", ">=", boundingCoordinates[0].getLongitudeInDegrees()));
			stationPredicate = stationPredicate.combine(new Q("longitude", "<=", boundingCoordinates[1].getLongitudeInDegrees()));

			// We limit the request to 100 stations
			List<? extends ManagedObject> listGasStations = moc.getObjects(moc.getDataModel().getEntity("GasStation")).filter(stationPredicate).limit(100).result();

			// Replaces the adapter contents with the local results; without a location fix the
			// list is left untouched.
			gasStationArrayAdapter.setGasStations((Collection) listGasStations);
		}
	}
}
