package com.selvara.promobiandroidagent.sponsors.internal;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.models.SponsorsInfo;
import com.selvara.promobiandroidagent.sponsors.SponsorListActivity;

/**
 * Internally used to control sponsors request or {@link View} renderings with respect to agent states
 * 
 */
public class SponsorsController {
    
	/************************************* ENCLOSED TYPES ***********************************************************/

	/**
	 * To be notified of {@link SponsorsController} events
	 * 
	 */
	public interface SponsorsControllerListener {
		
		/**
		 * Some sponsors are available, should display the specified view if possible
		 * @param sponsorsInfoView the sponsor view to display instead of your content
		 */
    	public abstract void shouldDisplaySponsors(View sponsorsInfoView);
    	
    	
    	/**
    	 * No sponsors available, should display your own content
    	 */
    	public abstract void noSponsorsToDisplay();
	}
	
	
	/************************************* ATTRIBUTES ***************************************************************/
	
	/**
	 * To be notified of {@link SponsorsController} events
	 */
	private SponsorsControllerListener listener = null;
	
	
	/**
	 * Underlying sponsorsManager that is in charge of lower level operations related to the sponsors API
	 */
	private SponsorsManager sponsorsManager = null;
	
	/**
	 * Current context that own this controller, used to instantiate some displayable views
	 */
    private Context context = null;
    
    /**
     * Has been started ? This controller only works between start/stop lifecycle events
     */
    private boolean started = false;
    
    /***************************************** INITIALIZATION *******************************************************/

    /**
     * Create a new SponsorController instance that is allowed to query the current agent state
     * @param context current context that own the sponsors controller
     */
	public SponsorsController(Context context) {
		super();
		this.context = context;
		// The manager is created once per controller; start and stop only attach or detach its
		// listener and toggle updating.
		this.sponsorsManager = new SponsorsManager(context);
	}
	
	/**
	 * To be notified of {@link SponsorsManager} events
	 */
	private final SponsorsManager.SponsorsManagerListener managerListener = new SponsorsManager.SponsorsManagerListener() {

	    @Override
		public void didLoadSponsors(final SponsorsInfo sponsorsInfo) {
    		// Results that arrive while stopped or with no listener are dropped, so no callback
    		// fires after stop().
    		if (SponsorsController.this.started && SponsorsController.this.listener != null) {
        		// A null info, meaning none was found, and a zero count both map to
        		// noSponsorsToDisplay.
        		if (sponsorsInfo != null && sponsorsInfo.getCount() > 0) {
        		    final SponsorsInfoBannerRenderer sponsorsInfoBannerRenderer = new SponsorsInfoBannerRenderer(SponsorsController.this.context, sponsorsInfo);
        		    final View bannerView = sponsorsInfoBannerRenderer.getBannerView();
        		    bannerView.setOnClickListener(new View.OnClickListener() { // Add click event onto the sponsor banner
        		        @Override
        		        public void onClick(View v) {
        		            	// display the full list of sponsors
        		                Intent intent = new Intent(SponsorsController.this.context, SponsorListActivity.class);
        		                intent.putExtra(SponsorListActivity.EXTRA_ZONE_ID, sponsorsInfo.getZoneIdentifier());
        		                
        		                // start the list in a new task
        		                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		                
        		                // NEW_TASK is required because the context may not be an Activity;
        		                // starting an activity from a non-Activity context without it
        		                // throws.
        		                SponsorsController.this.context.startActivity(intent);
        		            }
        		    });
        			SponsorsController.this.listener.shouldDisplaySponsors(bannerView);
        		} else {
				    SponsorsController.this.listener.noSponsorsToDisplay();
				}
			} 
    	}
    	
    	@Override
		public void didFailToLoadSponsors(Exception e) {
    		Log.w(this.getClass().getName(), "didFailToLoadSponsors: " + e.getLocalizedMessage());
    		// A failure while stopped is only logged, never forwarded.
    		if (SponsorsController.this.started && SponsorsController.this.listener != null) {
				SponsorsController.this.listener.noSponsorsToDisplay();
			} 
    	}
	};
	
	/*********************************************** BEHAVIOR ********************************************************/

    /**
     * Start roaming to display colocated sponsors using device GPS
     */
    public void start() {
    	// Does nothing and fires no callback unless the agent has started; start() has to be
    	// called again once it has.
    	if (PromobiAgent.getInstance().isStarted()) {
    		if (this.started == false) {
    			this.started = true;
    			// Active the sponsors data provider
    			this.sponsorsManager.setListener(this.managerListener);
    			// The listener is set first because startUpdating can report a failure
    			// synchronously when no GPS is available.
    			this.sponsorsManager.startUpdating();
    		}
    	} 
    }
    
    /**
     * Stop using device GPS
     */
    public void stop() {
    	if (this.started == true) {
    		this.started = false;
    		// Desactive the sponsors data provider
    		this.sponsorsManager.setListener(null);
    		// Clearing the listener first means no load or failure is forwarded while or after
    		// stopping.
    		this.sponsorsManager.stopUpdating();
    	}
    }
    
    /***************************************** GETTER/SETTERS *******************************************************/
    
    /**
     * To be notified of {@link SponsorsController} events
     * @param listener the listener 
     */
    public final void setListener(SponsorsControllerListener listener) {
        this.listener = listener;
    }
}
