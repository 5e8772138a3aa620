/*
 * Obtains a device location, uses it to request the list of interstitials, and reports either one
 * chosen media or a failure to a single listener. startUpdating either posts a request at once
 * with the last known location or waits for locationListener. Meanwhile a 60-second timeout on the
 * main-thread handler reports a failure if no fix arrives. apiService carries the request:
 * performServiceHelperRequest passes the location extra to listInterstitials, and
 * onCompleteRequest filters the result through throttleInterstitials, ignoring completions once
 * updating is false. start() and stop() only toggle a flag; the location work is driven by
 * startUpdating and stopUpdating.
 */
package com.selvara.promobiandroidagent.interstitial.internal;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.agentservices.PromobiAgentManager;
import com.selvara.promobiandroidagent.models.Media;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;
import com.selvara.promobiandroidagent.service.facade.PromobiServiceHelperActionFacade;
import com.selvara.promobiandroidagent.service.facade.ServiceAction;
import com.selvara.promobiandroidagent.utils.location.PromobiLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InterstitialManager implements PromobiAgentManager {

	public interface InterstitialManagerListener {
		void didLoadInterstitial(final Media media);
		/**
		 * The exception describes the cause: no GPS, GPS timeout, agent not ready, empty
		 * inventory, or failed listing.
		 */
		void didFailToLoadInterstitial(final Exception e);
	}
	
	/**
	 * In milliseconds, used with postDelayed, so the timeout lasts 60 seconds.
	 */
	private static final int GPS_TIMEOUT = 60000;
	
	private PromobiLocationManager promobiLocationManager = null;
	
	private InterstitialManagerListener listener = null;
	
	private Runnable delayedGpsTimeoutRunnable = null;
	
	/**
	 * Bound to the main looper, so both the posted request and the timeout run on the main thread
	 * whatever thread started updating.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Makes startUpdating and stopUpdating idempotent, and gates the request results and location
	 * updates.
	 */
	private boolean updating = false;
	
	private static final String LIST_INTERSTITIALS_ACTION = "com.selvara.promobi.InterstitialManager.LIST_INTERSTITIALS_ACTION";

	private static final String EXTRA_LOCATION = "com.selvara.promobi.InterstitialManager.EXTRA_LOCATION";
	
	private PromobiAgent agent = null;
	
	public InterstitialManager(PromobiAgent agent) {
		this.agent = agent;
		
		this.promobiLocationManager = new PromobiLocationManager(this.agent.getContext());
		DataModel dataModel = DataModelManager.getInstance().getDataModel("promobi", agent.getContext());
		// Created once and handed to the service facade through getManagedObjectContext.
		moc = new ManagedObjectContext(agent.getContext(), dataModel);
	}

	/**
	 * Only toggled by start() and stop(); nothing else in this class reads it.
	 */
	private boolean started = false;
	
	private ManagedObjectContext moc = null;
	
	@Override
	public void start() {
		if (started == false) {
			this.started = true;
		}
	}

	@Override
	public void stop() {
		if(this.started == true ){
			this.started = false;
		}
	}
	
	@Override
	public PromobiAgent getAgent() {
		return this.agent;
	}
	
	public void startUpdating() {
		if (this.updating == false) {
			this.updating = true;
			
			if(this.promobiLocationManager.isGPSAvailable()==true){
				// startGpsTimeout checks the location again and arms no timer when one exists, so
				// the timer only covers the branch that waits for a fix.
				this.startGpsTimeout();
				Log.i(getClass().getName(), "starting gps");
				
				final Location lastKnownLocation = this.promobiLocationManager.getDeviceLocation();
				
				if(lastKnownLocation!=null){
					// Posted rather than run inline, so the request starts after startUpdating
					// returns; agent readiness is checked when the runnable runs.
					this.mainThreadHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (PromobiAgent.getInstance().isReady()) {
								apiService.start(new ServiceAction(LIST_INTERSTITIALS_ACTION, EXTRA_LOCATION, lastKnownLocation));
							} else {
								Log.w(getClass().getName(), "agent not ready, cannot list interstitials");
								if (listener != null) {
									listener.didFailToLoadInterstitial(new PromobiAgent.AgentNotReadyException());
								}
							}
						}
					});
				} else {
					// With no cached location, the request is issued from locationListener once a
					// fix arrives.
					this.promobiLocationManager.setListener(this.locationListener);
				}
				this.promobiLocationManager.start();
			} else {
				Log.i(getClass().getName(), "Cannot provide interstitial : no gps available");
				if (this.listener != null) {
					// Reported synchronously, while updating stays true, so further startUpdating
					// calls do nothing until stopUpdating is called.
					this.listener.didFailToLoadInterstitial(new PromobiLocationManager.NoGpsAvailableException());
				}
			}
		}
	}
	
	public void stopUpdating() {
		if(this.updating==true){
			this.updating = false;
			// Cancelling the pending timeout prevents a failure report after stopping.
			this.stopGpsTimeout();
			Log.i(getClass().getName(), "stopping gps");
			
			// The listener is detached before stopping so that late fixes trigger no request.
			this.promobiLocationManager.setListener(null);
			this.promobiLocationManager.stop();
			Log.d(getClass().getName(), "Interstitial manager did stop");
		}
	}
	
	public final void setListener(InterstitialManagerListener listener){
		this.listener = listener;
	}
	
	private final PromobiServiceHelperActionFacade apiService = new PromobiServiceHelperActionFacade() {
		
		@Override
		public void onResumeRequestDidSucceed(ServiceAction action) {
		}
		
		@Override
		public void onCompleteRequest(ServiceAction action, boolean succeed, Object data) {
			
			// Results that arrive after stopUpdating are dropped silently.
			if(updating==true){
				if(LIST_INTERSTITIALS_ACTION.equals(action.getTag())==true){
					if(succeed==true && data!=null){
						@SuppressWarnings("unchecked")
						Media interstitial = throttleInterstitials((List<Media>) data); 
						if(interstitial!=null){
							if(listener!=null){
								listener.didLoadInterstitial(interstitial);
							}
						} else {
							if(listener!=null){
								// Reached when the list is empty or none of its media passes
								// shouldBePrinted.
								listener.didFailToLoadInterstitial(new Exception("empty inventory for promobi"));
							}
						}
					} else {
						Log.e(getClass().getName(), "fail to list interstitials");
						if(listener!=null){
							listener.didFailToLoadInterstitial(new Exception("failed to list interstitials"));
						}
					}
				}
			}
		}
		
		@Override
		public ManagedObjectContext getManagedObjectContext() {
			return moc;
		}

		@Override
		public String performServiceHelperRequest(ServiceAction action) {
			// Any other tag yields a null request id.
			String requestId = null;
			
			if(LIST_INTERSTITIALS_ACTION.equals(action.getTag())==true){
				requestId = PromobiServiceHelper.getInstance().listInterstitials((Location) action.getExtra(EXTRA_LOCATION));
			}
			
			return requestId;
		}
	};
	
	private final PromobiLocationManager.PromobiLocationManagerListener locationListener = new PromobiLocationManager.PromobiLocationManagerListener() {
		
		@Override
		public final void deviceDidUpdateLocation(final Location newLocation) {
			// A null location is ignored, and the timeout keeps running.
			if(newLocation==null){
				Log.w(getClass().getName(), "deviceDidUpdateLocation sent back a nul location");
			} else {
				Log.d(getClass().getName(), "deviceDidUpdateLocation");
				// The timeout is cancelled on the first valid fix; while updating, every later fix
				// issues another request, because the listener stays set until stopUpdating.
				stopGpsTimeout();
				if(updating==true){
					if (PromobiAgent.getInstance().isReady()) {
						apiService.start(new ServiceAction(LIST_INTERSTITIALS_ACTION, EXTRA_LOCATION, newLocation));
					} else {
						Log.w(getClass().getName(), "agent not ready, cannot list interstitials");
						if (listener != null) {
							listener.didFailToLoadInterstitial(new PromobiAgent.AgentNotReadyException());
						}
					}
				}
			}
		}
	};
	
	/**
	 * give the GPS a delay to produce a location.
	 * If no location arrives in time, send through the listener the associated failure.
	 */
	private final void startGpsTimeout(){
		if(this.promobiLocationManager.getDeviceLocation()!=null){
			Log.i(getClass().getName(), "a GPS location is already available, do not start GPS timeout");
		} else {
			if(this.delayedGpsTimeoutRunnable!=null){
				// Replaces an earlier timer instead of leaving two pending.
				this.stopGpsTimeout();
			}
			Log.d(getClass().getName(), "will start GPS timeout for " + GPS_TIMEOUT + "s");
			this.delayedGpsTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					Log.d(getClass().getName(), "did GPS timeout");
					// Clearing the field prevents stopGpsTimeout from removing a runnable that has
					// already run; the timeout neither stops the location manager nor resets
					// updating.
					delayedGpsTimeoutRunnable = null;
					if(listener!=null){
						listener.didFailToLoadInterstitial(new PromobiLocationManager.NoGpsAvailableException());
					}
				}
			};
			this.mainThreadHandler.postDelayed(this.delayedGpsTimeoutRunnable, GPS_TIMEOUT);
		}
	}
	
	/**
	 * stop the GPS timeout timer if any
	 */
	private final void stopGpsTimeout(){
		Log.d(getClass().getName(), "did stop GPS timeout");
		if(this.delayedGpsTimeoutRunnable!=null){
			this.mainThreadHandler.removeCallbacks(this.delayedGpsTimeoutRunnable);
			this.delayedGpsTimeoutRunnable = null;
		}
	}
	
	/**
	 * throttle a list of interstitial to get back one, picked at random among the printable ones
	 * @param medias
	 * @return
	 */
	private Media throttleInterstitials(List<Media> medias){
		// The caller guarantees a non-null list.
		List<Media> availableMedia = new ArrayList<Media>(medias.size());
		
		for (Media interstitial : medias) {
			// Each media decides for itself, using the application context, whether it may be
			// printed.
			if(interstitial.shouldBePrinted(this.agent.getContext())==true){
				Log.d(getClass().getName(), "Found one interstitial id=" + interstitial.getId());
				availableMedia.add(interstitial);
			}
		}
		
		// Example: if 3 of 5 media are printable, nextInt(3) picks index 0, 1 or 2 with equal
		// chance; if none are, the result is null.
		return (availableMedia.size()>0 ? availableMedia.get(new Random().nextInt(availableMedia.size())) : null);
	}
	
}
