/*
 * Offers ways to navigate from the device's position to a gas station. open builds a few view
 * intents for the station, keeps only those the package manager can resolve, and then acts on how
 * many remain. With none it does nothing, with one it starts that activity at once, and with
 * several it shows a popup and acts as that popup's listener. The popup field holds the latest
 * popup so it can be closed before a new one opens or through dismiss.
 */
package com.selvara.essencemotards.gasprice.utils.routerapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.view.View;

import com.selvara.essencemotards.gasprice.location.GpsLocationManager;
import com.selvara.essencemotards.gasprice.model.GasStation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterAppsController implements RouterAppsActionsPopupWindow.RouterAppsActionPopupWindowListener {

	private Context context = null;
	private GpsLocationManager locationManager = null;
	private View popupView = null;
	private RouterAppsActionsPopupWindow popupWindow = null;

	/**
	 * @param context the Activity context
	 * @param locationManager the location manager
	 * @param popupView the view from which the popup window will attach itself
	 */
	public RouterAppsController(Context context, GpsLocationManager locationManager, View popupView) {
		this.context = context;
		this.locationManager = locationManager;
		this.popupView = popupView;
	}

	public void open(GasStation station) {
		// Closes any earlier popup so at most one is shown from this controller.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		Location location = locationManager.getDeviceLocation();
		// Without a known device location nothing is built or shown.
		if (location != null) {
			Map<String, Intent> supportedIntents = new HashMap<String, Intent>();

			Intent tomTomIntent;
			Intent navigonIntent;
			Uri uri;

			// The station name and coordinates are joined into the URI string as they are, without
			// encoding.
			uri = Uri.parse("tomtomhome://geo:action=navigateto&lat=" + station.getLatitude() + "&long=" + station.getLongitude() + "&name=" + station.getName());
			tomTomIntent = new Intent(Intent.ACTION_VIEW, uri);
			if (isIntentCallable(tomTomIntent)) {
				supportedIntents.put("TomTom", tomTomIntent);
			}
			
			uri = Uri.parse("navigon://coordinate/" + station.getName() + "/" + station.getLatitude() + "/" + station.getLongitude());
			navigonIntent = new Intent(Intent.ACTION_VIEW, uri);
			if (isIntentCallable(navigonIntent)) {
				supportedIntents.put("Navigon", navigonIntent);
			}
			
			// The generic geo URI puts the device position before the query and the station
			// coordinates after it, with the name in parentheses as a label.
			uri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude() + "?q=" + station.getLatitude() + "," + station.getLongitude() + " (" + station.getName() + ")");
			Intent allAvailableRouterIntent = new Intent(Intent.ACTION_VIEW, uri);
			if (isIntentCallable(allAvailableRouterIntent)) {
				supportedIntents.put("Autres (Maps, ...)", allAvailableRouterIntent);
			}

			if (supportedIntents.size() != 0) {
				// For example, if only the geo intent resolves, the map holds one entry and that
				// activity starts directly with no popup.
				if (supportedIntents.size() == 1) {
					Map.Entry<String, Intent> entry = supportedIntents.entrySet().iterator().next();
					context.startActivity(entry.getValue());
				} else {
					popupWindow = new RouterAppsActionsPopupWindow(popupView, supportedIntents);
					popupWindow.setListener(this);
					popupWindow.showQuickAction();
				}
			}
		}
	}

	private boolean isIntentCallable(Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// True as soon as at least one activity can handle the intent with the default category.
		return list.size() > 0;
	}

	@Override
	public void onPopupWindowItemClickListener(Intent actionIntent) {
		context.startActivity(actionIntent);
	}

	public final void dismiss() {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}

	@Override
	public final void shouldDismissPopupWindow(RouterAppsActionsPopupWindow popupWindow) {
		// The listener is cleared before dismissing so a late tap on this popup can no longer
		// reach the controller.
		popupWindow.setListener(null);
		popupWindow.dismiss();
	}
}
