package com.selvara.promobiandroidagent.sponsors.internal;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.models.SponsorsInfo;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.promobiandroidagent.service.facade.PromobiServiceHelperActionFacade;
import com.selvara.promobiandroidagent.service.facade.ServiceAction;
import com.selvara.promobiandroidagent.utils.UDIDGenerator;
import com.selvara.promobiandroidagent.utils.location.PromobiLocationManager;

import java.util.List;

/**
 * Wrap low level API provided to access sponsors informations
 *
 */
public class SponsorsManager {

    /**************************************** ENCLOSED TYPES ********************************************************/

    /**
     * To be notified of {@link SponsorsManager} events
     * 
     */
    public static interface SponsorsManagerListener {

        /**
         * Sponsors informations have been loaded
         * 
         * @param sponsorsInfo the sponsors informations, or null if none
         */
        public abstract void didLoadSponsors(final SponsorsInfo sponsorsInfo);

        /**
         * Sponsors informations could not be loaded
         * 
         * @param e an {@link Exception} that inform of the reason of the fail
         */
        public abstract void didFailToLoadSponsors(Exception e);
    }

    /**************************************** ATTRIBUTES ************************************************************/

    private static final String READ_SPONSORS_INFO_ACTION = "com.selvara.promobi.SponsorsManager.READ_SPONSORS_INFO_ACTION";

    /**
     * The same key stores the location in the ServiceAction and reads it back in
     * performServiceHelperRequest.
     */
    private static final String EXTRA_LOCATION = "com.selvara.promobi.SponsorsManager.EXTRA_LOCATION";

    /**
     * 1 * 60 * 1000 = 60000 milliseconds, the unit postDelayed expects.
     */
    private static final int GPS_TIMEOUT = 1 * 60 * 1000; // 1 minute

    /**
     * To make location available
     */
    private PromobiLocationManager promobiLocationManager = null;

    /**
     * To be notified of {@link SponsorsManager} events
     */
    private SponsorsManagerListener listener = null;

    /**
     * A runnable to report a failure once the GPS timeout has been reached
     */
    private Runnable delayedGpsTimeoutRunnable = null;

    /**
     * Main thread handler
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Has been started ? This controller only works in between start/stop lifecycle events
     */
    private boolean started = false;

    /**
     * To store sponsorsInfo
     */
    private ManagedObjectContext moc = null;


    /***************************************** INITIALIZATION *******************************************************/

    /**
     * Create a new {@link SponsorsManager} instance that is allowed to load sponsors informations asynchronously
     * 
     * @param context current context that own the sponsors controller
     */
    public SponsorsManager(Context context) {
        super();

        this.promobiLocationManager = new PromobiLocationManager(context);
        DataModel dataModel = DataModelManager.getInstance().getDataModel("promobi", context);
        this.moc = new ManagedObjectContext(context, dataModel);
    }

    /*********************************************** BEHAVIOR ********************************************************/

    /**
     * Put the manager in started state
     */
    public void startUpdating() {
        // Repeated calls while started do nothing; stopUpdating has to run before updating can be
        // restarted.
        if (this.started == false) {
            this.started = true;

            // Without GPS the failure is reported synchronously on the caller's thread, before
            // startUpdating returns.
            if (this.promobiLocationManager.isGPSAvailable()) {
                // a GPS timeout to report a failure if no location comes in
                this.startGpsTimeout();

                Log.i(this.getClass().getName(), "starting gps");

                // When a last known location exists, startGpsTimeout above armed no timeout and
                // the location listener is not attached, so this location yields the only request.
                Location lastKnownLocation = promobiLocationManager.getDeviceLocation();
                if (lastKnownLocation != null) {
                    // Posted to the main looper, so the request or failure callback runs on the
                    // main thread after startUpdating has returned.
                    this.mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (PromobiAgent.getInstance().isReady()) {
                                // Call the API to read sponsors info around the location
                                SponsorsManager.this.apiService.start(new ServiceAction(SponsorsManager.READ_SPONSORS_INFO_ACTION, EXTRA_LOCATION,
                                		lastKnownLocation));
                            }
                            else {
                                Log.w(this.getClass().getName(), "agent not ready, cannot read sponsors info");
                                if (SponsorsManager.this.listener != null) {
                                    SponsorsManager.this.listener.didFailToLoadSponsors(new PromobiAgent.AgentNotReadyException());
                                }
                            }
                        }
                    });
                }
                else {
                    // Attached only when no location is known yet; each later update then triggers
                    // a new request.
                    promobiLocationManager.setListener(this.locationListener);
                }

                promobiLocationManager.start();
            }
            else {
                Log.i(this.getClass().getName(), "cannot provide sponsor : no gps available");
                if (listener != null) {
                    listener.didFailToLoadSponsors(new PromobiLocationManager.NoGpsAvailableException());
                }
            }
        }
    }

    /**
     * Put the manager in stopped state
     */
    public void stopUpdating() {
        if (started == true) {
            started = false;
            // Cancels a pending timeout so no failure is reported after stopping.
            this.stopGpsTimeout();

            Log.i(this.getClass().getName(), "stopping gps");

            promobiLocationManager.setListener(null);
            promobiLocationManager.stop();
        }
    }

    /***************************************** GETTER/SETTERS *******************************************************/

    /**
     * To be notified of {@link SponsorsManager} events
     * 
     * @param listener the listener
     */
    public final void setListener(SponsorsManagerListener listener) {
        this.listener = listener;
    }

    /************************************ SPONSORS/GPS INTEROPERABILITY *****************************************/

    /**
     * Event listener of {@link PromobiLocationManager}
     */
    private final PromobiLocationManager.PromobiLocationManagerListener locationListener = new PromobiLocationManager.PromobiLocationManagerListener() {

        @Override
        public final void deviceDidUpdateLocation(Location currentLocation) {
            // The timeout is cancelled before the started check, so any update, even one arriving
            // after stop, clears it.
            Log.d(this.getClass().getName(), "deviceDidUpdateLocation");

            // stop our GPS Timeout
            SponsorsManager.this.stopGpsTimeout();

            // Only a started manager issues a request for the new location.
            if (SponsorsManager.this.started) {
                if (PromobiAgent.getInstance().isReady()) {
                    // Call the API to read sponsors info around the location
                    SponsorsManager.this.apiService.start(new ServiceAction(SponsorsManager.READ_SPONSORS_INFO_ACTION, EXTRA_LOCATION, currentLocation));
                }
                else {
                    Log.w(this.getClass().getName(), "agent not ready, cannot read sponsors info");
                    if (SponsorsManager.this.listener != null) {
                        SponsorsManager.this.listener.didFailToLoadSponsors(new PromobiAgent.AgentNotReadyException());
                    }
                }
            }
        }

    };

    /**
     * Start the internal GPS timeout, unless a location is already available
     */
    private final void startGpsTimeout() {

        // A known location needs no timeout, because startUpdating uses it directly.
        if (this.promobiLocationManager.getDeviceLocation() != null) {
            Log.i(this.getClass().getName(), "a GPS location is already available, do not start GPS timeout");
        }
        else {
            // Only one timeout may be pending; a previous one is cancelled before rearming.
            if (this.delayedGpsTimeoutRunnable != null) {
                this.stopGpsTimeout();
            }

            Log.d(this.getClass().getName(), "will start GPS timeout for " + GPS_TIMEOUT + "s");

            this.delayedGpsTimeoutRunnable = new Runnable() {

                @Override
                public void run() {
                    Log.d(this.getClass().getName(), "did GPS timeout");

                    // the runnable has been executed
                    SponsorsManager.this.delayedGpsTimeoutRunnable = null;

                    // Reached after GPS_TIMEOUT without any location, which is reported as no GPS
                    // available.
                    if (listener != null) {
                        listener.didFailToLoadSponsors(new PromobiLocationManager.NoGpsAvailableException());
                    }
                }
            };

            this.mainThreadHandler.postDelayed(this.delayedGpsTimeoutRunnable, GPS_TIMEOUT);
        }
    }

    /**
     * Stop the internal GPS tracking timeout
     */
    private final void stopGpsTimeout() {
        Log.d(this.getClass().getName(), "did stop GPS timeout");

        if (this.delayedGpsTimeoutRunnable != null) {
            this.mainThreadHandler.removeCallbacks(this.delayedGpsTimeoutRunnable);
            this.delayedGpsTimeoutRunnable = null;
        }
    }

    /**************************************** PUBLIC UTILITIES *******************************************************/
    /**
     * Report a sponsor interaction; the report is postponed until the agent is ready if needed
     * @param sponsorId the sponsor identifier
     * @param sponsorInteraction the interaction to report
     */
    public static void reportSponsorInteraction (String sponsorId, ReportTypeEnum sponsorInteraction) {
        Log.d(SponsorsManager.class.getName(), "report sponsor (" + sponsorId + ") interaction: " + sponsorInteraction);

        // When the agent is not ready, the report is queued on the agent; the udid is then
        // computed when the report is sent, not when it is queued.
        if (PromobiAgent.getInstance().isReady()) {
        	PromobiServiceHelper.getInstance().reportSponsorInteraction(sponsorId, sponsorInteraction, 
            		UDIDGenerator.getUdid(PromobiAgent.getInstance().getContext()));
        	
        } else {
        	Log.i(SponsorsManager.class.getName(), "postpone sponsor (" + sponsorId + ") interaction report, agent not ready");
        	PromobiAgent.getInstance().addOnAgentReadyRunnable(new Runnable() {
            	@Override
				public void run() {
            		PromobiServiceHelper.getInstance().reportSponsorInteraction(sponsorId, sponsorInteraction, 
                    		UDIDGenerator.getUdid(PromobiAgent.getInstance().getContext()));
				}
	        });
        }
    }
    
    /*********************************** SPONSORS API INTEROPERABILITY ***************************************/

    /**
     * To call Promobi web service
     */
    private final PromobiServiceHelperActionFacade apiService = new PromobiServiceHelperActionFacade() {

        @SuppressWarnings("unchecked")
		@Override
        public void onCompleteRequest(ServiceAction action, boolean succeed, Object result) {
            // Results are dropped when the manager is stopped or has no listener.
            if (SponsorsManager.this.started && SponsorsManager.this.listener != null) {
                if (SponsorsManager.READ_SPONSORS_INFO_ACTION.equals(action.getTag())) {
                    if (succeed) {
                        SponsorsInfo si = null;

                        // A null result or an empty list yields didLoadSponsors(null); with
                        // several entries only the first is forwarded.
                        if (result != null) {
                            List<SponsorsInfo> sponsorsInfos = (List<SponsorsInfo>) result;
                            if (!sponsorsInfos.isEmpty()) {
                                si = sponsorsInfos.get(0);
                            }

                        }
                        SponsorsManager.this.listener.didLoadSponsors(si);
                    }
                    else {
                        SponsorsManager.this.listener.didFailToLoadSponsors(new Exception("Failed to read sponsors info"));
                    }
                }
            }
        }

        @Override
        public void onResumeRequestDidSucceed(ServiceAction action) {
        }

        @Override
        public String performServiceHelperRequest(ServiceAction action) {
            // Only the sponsors action is served here; any other tag returns null.
            if (SponsorsManager.READ_SPONSORS_INFO_ACTION.equals(action.getTag())) {
                return PromobiServiceHelper.getInstance().readSponsorsInfo((Location) action.getExtra(EXTRA_LOCATION));
            }
            else {
                return null;
            }
        }

        @Override
        public ManagedObjectContext getManagedObjectContext() {
            // Hands the service helper the store opened on the promobi data model in the
            // constructor.
            return SponsorsManager.this.moc;
        }

    };
}
