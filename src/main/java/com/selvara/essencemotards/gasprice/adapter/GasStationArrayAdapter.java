/*
 * Backs a duplicate-free list of gas stations and renders each station as a row: brand, name,
 * city, service icons, the price for the user's preferred fuel, distance from the device, and the
 * age of that price. Both add paths call getPosition before inserting, so duplicates are judged by
 * GasStation equality; setGasStations clears the list and then reuses addAll. getView inflates
 * each row once and caches its child views in a ViewHolder stored as the row's tag, so recycled
 * rows skip the lookups. The device location comes from the GpsLocationManager passed in, and the
 * preferred fuel type is read from the default User on every bind.
 */
package com.selvara.essencemotards.gasprice.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvara.essencemotards.R;
import com.selvara.essencemotards.gasprice.location.GpsLocationManager;
import com.selvara.essencemotards.gasprice.model.GasPrice;
import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.gasprice.utils.BrandResource;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class GasStationArrayAdapter extends ArrayAdapter<GasStation> {

	/**
	 * Queried on each bind; a null device location just leaves the distance blank.
	 */
	private GpsLocationManager locationManager = null;

	public GasStationArrayAdapter(Context context, GpsLocationManager locationManager) {
		// The resource id is -1 because getView inflates rows itself and never lets ArrayAdapter
		// build them.
		super(context, -1);
		this.locationManager = locationManager;
		
		this.addAll(new HashSet<GasStation>());
	}
	
	@Override
	public void addAll(Collection<? extends GasStation> stations) {
		
		// Each insert is visible to the next getPosition, so repeats within the same collection
		// are dropped as well as stations already present. getPosition is a linear scan, so adding
		// n stations to m costs about n times m comparisons.
		for (GasStation station : stations) {
			if (getPosition(station) == -1) {
				super.add(station);
			}
		}
		
		// One notification covers the whole batch. It fires whenever the input is non-empty, even
		// if every station was a duplicate.
		if (!stations.isEmpty()) {
		    this.notifyDataSetChanged();
		}
	}
	
	@Override
	public void add(GasStation station) {
		
		// A station already present is ignored, and no notification is sent.
		if (getPosition(station) == -1) {
			super.add(station);
			this.notifyDataSetChanged();
		}
	}
	
	public void setGasStations(Collection<? extends GasStation> stations) {
		
	    // Clearing first means an empty collection leaves the adapter empty.
	    this.clear();
	    
		this.addAll(stations);
	}
	
	/**
	 * Per-row cache of child views, filled once when a row is inflated and read back through the
	 * row's tag on reuse.
	 */
	static class ViewHolder {
		public ImageView brandImageView = null;
		public TextView distance = null;
		public TextView name = null;
		public TextView city = null;
		public TextView price = null;
		public TextView lastUpdate = null;
		public ImageView highwayImageView = null;
		public TextView gasType = null;
		public ImageView serviceCBImageView = null;
		public ImageView service24ImageView = null;
		public ViewGroup lastUpdateLayout = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		
		ViewHolder holder = null;
		
		if (row != null) {
			// recycle existing view if passed as parameter
			holder = (ViewHolder) row.getTag();			

		} else {
			// inflate new view and setup the view holder for future use
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.gasstation_row, null);

			holder = new ViewHolder();
			
			// Fonts are loaded from assets only when a new row is inflated, not on each bind.
			Typeface boldTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Bold.ttf");
			Typeface thinTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");

			holder.name = (TextView) row.findViewById(R.id.name);
			holder.name.setTypeface(boldTypeface);

			holder.city = (TextView) row.findViewById(R.id.city);
			holder.city.setTypeface(thinTypeface);

			holder.distance = (TextView) row.findViewById(R.id.distance);
			holder.distance.setTypeface(boldTypeface);

			holder.price = (TextView) row.findViewById(R.id.price);
			holder.price.setTypeface(boldTypeface);
			
			holder.lastUpdate = (TextView) row.findViewById(R.id.last_update);
			holder.lastUpdate.setTypeface(boldTypeface);
			holder.lastUpdateLayout = (ViewGroup) row.findViewById(R.id.layout_price);

			holder.brandImageView = (ImageView) row.findViewById(R.id.brand);

			holder.gasType = (TextView) row.findViewById(R.id.gas_type);

			holder.service24ImageView = (ImageView) row.findViewById(R.id.service_24);

			holder.serviceCBImageView = (ImageView) row.findViewById(R.id.service_cb);

			holder.highwayImageView = (ImageView) row.findViewById(R.id.highway);

			row.setTag(holder);
		}

		// binding gas station object
		GasStation station = getItem(position);

		if (station != null) {
			holder.name.setText(station.getName());
			holder.city.setText(station.getCity());

			// The highway icon uses GONE and gives up its space, while the 24h and card icons use
			// INVISIBLE, so their slots stay in place.
			holder.highwayImageView.setVisibility(station.isOnHighway()? View.VISIBLE : View.GONE);
			holder.service24ImageView.setVisibility(station.isService24By24() ? View.VISIBLE : View.INVISIBLE );
			holder.serviceCBImageView.setVisibility(station.isServiceCB() ? View.VISIBLE : View.INVISIBLE );

			holder.brandImageView.setImageResource(BrandResource.getResourceId(station.getBrand()));
			
			// get user prefered gas type
			User utilisateur = User.getDefaultUser(getContext().getApplicationContext());
			
			// get the gasprice concerning user's gas type
			GasPrice price = station.getGasPrice(utilisateur.getPreferedGasType());
			
			// A station with no price for the preferred fuel type is logged and shown with its
			// price, fuel, distance and age fields blank.
			if (price == null) {
				Log.e(this.getClass().getName(), "Invalid gasprice for station " + station);
				// A recycled row shows nothing of the station it showed before.
				holder.price.setText("");
				holder.gasType.setText("");
				holder.distance.setText("");
				holder.lastUpdate.setText("");
			}
			else {
				// price
				holder.price.setText(String.format(Locale.getDefault(), "%.3f \u20ac", price.getPrice()));
				holder.gasType.setText(price.getGasTypeEnum().getDescription());
	
				// distance
				Location deviceLocation = this.locationManager.getDeviceLocation();
				if ((deviceLocation != null) && (station.getLocation() != null)) {
				    // distanceTo returns metres, and dividing by 1000 gives kilometres; for
				    // example, 2460 m shows as 2.5, or 2,5 in a comma locale.
				    float distance = station.getLocation().distanceTo(deviceLocation) / 1000;
				    holder.distance.setText(String.format(Locale.getDefault(), "%.1f", distance));
				} else {
				    holder.distance.setText("");
				}
	
				// last update
				long nbHoursElapsedSinceValorization = (new Date().getTime() - price.getUpdateDate().getTime()) / 1000 / 3600;
				// Integer division counts full 24-hour periods, not calendar days: 23 hours ago is
				// still 0 (today) even if that was yesterday's date, and 47 hours gives 1.
				long nbDaysElapsedSinceValorisation = nbHoursElapsedSinceValorization / 24;
				
				if (nbDaysElapsedSinceValorisation == 0) {
					holder.lastUpdate.setText("Aujourd'hui");
				}
				else if (nbDaysElapsedSinceValorisation == 1) {
					holder.lastUpdate.setText("Hier");
				}
				else {
					// From two full days on, the count is shown; for example, 72 hours gives "+3
					// jours".
					holder.lastUpdate.setText(String.format("+%d jours", nbDaysElapsedSinceValorisation));
				}
			}
		}

		return row;
	}
}
