package com.selvara.promobiandroidagent.banner.internal;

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
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.promobiandroidagent.service.facade.PromobiServiceHelperActionFacade;
import com.selvara.promobiandroidagent.service.facade.ServiceAction;
import com.selvara.promobiandroidagent.utils.UDIDGenerator;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Caches the medias returned by one server listing and hands them out one per request. Remote
 * listings are throttled so that at most one runs or waits at a time. Only the observer set is
 * guarded by a lock; the other state is expected to be touched from the main thread.
 */
public final class CampaignController implements PromobiAgentManager {

	/**
	 * Delay (ms) between each 2 list medias service query
	 */
	private static final int MIN_DELAY_BETWEEN_REQUEST = 5 * 1000;
	
	private static final String LIST_MEDIAS_ACTION = "com.selvara.promobi.CampaignController.LIST_MEDIAS_ACTION";
	private static final String EXTRA_LOCATION = "com.selvara.promobi.CampaignController.EXTRA_LOCATION";
	
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	private final Set<CampaignControllerObserver> observers = new HashSet<CampaignController.CampaignControllerObserver>();
	private final List<Media> recentMedias = new ArrayList<Media>();
	/**
	 * Set just before a listing starts and cleared in onCompleteRequest. While it is true, banner
	 * requests neither serve from the cache nor start a new listing.
	 */
	private boolean mediasListingInProgress = false;
	/**
	 * Starting at 0 means the first remote listing is always authorized, since now - 0 is far
	 * above 5000 ms.
	 */
	private long timeOfLastRequest = 0;
	
	/**
	 * Allows at most one pending delayed listing. The runnable clears this flag itself before it
	 * lists again.
	 */
	private boolean delayedRemoteListScheduled = false;
	private Runnable delayedRemoteListRunnable = null;
	
	private PromobiAgent agent = null;
	
	private boolean started = false;
	private ManagedObjectContext moc = null;
	
	public CampaignController(PromobiAgent agent) {
		
		this.agent = agent;
		
		final DataModel dataModel = DataModelManager.getInstance().getDataModel("promobi", agent.getContext());
		this.moc = new ManagedObjectContext(agent.getContext(), dataModel);
		
	}
	
	// ---------------------------- PromobiAgentManager ------------------
	
	@Override
	public void start() {
		
		if (started) {
			return;
		}
		
		started = true;
		
	}
	
	@Override
	public void stop() {
		
		if (!started) {
			return;
		}
		
		started = false;
		
	}
	
	@Override
	public PromobiAgent getAgent() {
		return agent;
	}
	
 	// ---------------------
	
	/**
	 * An expiration date of 2 minutes is given per media, meaning the constructed cache can be reused without interrogating PromobiServer immediately.
	 */
	private static final int EXPIRATION_OFFSET = 2;
	
	/**
	 * Maximum authorized distance (in meters) between media's original queried location, and current device location to authorize cache validation 
	 */
	private static final int MEDIA_MAX_DISTANCE = 1000;
	
	/**
	 * 
	 * @return a copy of observers set in a synchronized block
	 */
	private Set<CampaignControllerObserver> safeGetObserversCopy() {
		
		// Observers are notified from this copy, so they can add or remove themselves during a
		// callback without a ConcurrentModificationException, and callbacks run outside the lock.
		synchronized (observers) {
			return new HashSet<CampaignControllerObserver>(observers);
		}
		
	}
	
	
	/**
	 * Add an CampaignController observer
	 * 
	 * @param observer
	 *            the observer to add
	 */
	public final void addObserver(CampaignControllerObserver observer) {

		synchronized (observers) {
			observers.add(observer);
		}

	}

	/**
	 * Disconnect an observer
	 * 
	 * @param observer
	 *            the observer to remove
	 */
	public final void removeObserver(CampaignControllerObserver observer) {

		synchronized (observers) {
			observers.remove(observer);
		}

	}
	
	/**
	 * <b>THIS METHOD MUST BE RUN ON THE MAIN LOOPER THREAD</b><br/><br/>
	 * Request a new banner at given <i>location</i>.<br/><br/>
	 * If current cache is up to date, <i>processNextBannerAtLocation</i> will directly notify its observers with media to display<br/<br/>
	 * If current cache is out dated, <i>processNextBannerAtLocation</i> only notify observers with media after PromobiServer answer<br/><br/>
	 * If <i>location</i> is <code>null</code>, no media can be provided
	 * 
	 * @param location the location used to load media from PromobiServer
	 * @throws IllegalThreadStateException if current thread is not main thread
	 */
	public final void processNextBannerAtLocation(final Location location) throws IllegalThreadStateException {

		// must be called from main thread
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException();
		}
		
		// location is null
		if (location == null) {
		
			Log.d(getClass().getName(), "nothing to provide, no device location ; waiting for any one");
		
		// location is not null
		} else {
			
			// no list is in progress
			if (!mediasListingInProgress) {
				
				// getting actual date
				final DateTime now = DateTime.now(TimeZone.getDefault());
				
				// iterating recent medias and searching for valid ones
				final List<Media> validMedias = new ArrayList<Media>(recentMedias.size());
				// A cached media is valid only if it has not expired and it was listed less than
				// 1000 m from the current location.
				for (Media mediaTmp : recentMedias) {
					
					boolean validMedia = mediaTmp.getExpirationDate().gt(now);
					
					if (validMedia) {
						
						final float[] distance = new float[1];
						Location.distanceBetween(mediaTmp.getQueryLocationLatitude(), mediaTmp.getQueryLocationLongitude(), location.getLatitude(), location.getLongitude(), distance);
						
						// The distance is truncated before the check: 999.9 m becomes 999 and
						// passes, while 1000.4 m becomes 1000 and fails.
						validMedia = ((int)distance[0]) < MEDIA_MAX_DISTANCE;
					}
					
					if (validMedia) {
						validMedias.add(mediaTmp);
					}

				}
				
				Log.d(getClass().getName(), "recent medias size: " + recentMedias.size() + " valid medias size: " + validMedias.size());
				
				if (!validMedias.isEmpty()) {
				
					// The first valid media in list order is served and removed, so each cached
					// media is shown at most once. Expired or distant medias stay cached until the
					// next successful listing replaces the list.
					final Media foundMedia = validMedias.get(0);
					foundMedia.setLastGivenDate(now);
					
					recentMedias.remove(foundMedia);
					
					Log.d(getClass().getName(), "picked from cache, " + recentMedias.size() + " items left");
					
					// notifying observers
					for (CampaignControllerObserver observer : safeGetObserversCopy()) {
						observer.displayMedia(foundMedia);
					}
					
				} else if (validMedias.isEmpty()) {
					Log.i(getClass().getName(), "no more valid medias --> list new ones");
					remoteListBannersAtLocation(location);
				}
				
			} else {
				Log.d(getClass().getName(), "a remote list is already in progress");
			}
			
		}

	}
	
	private final void remoteListBannersAtLocation(final Location location) throws IllegalThreadStateException {

		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalThreadStateException();
		}
		
		final long now = (new Date()).getTime();
		
		// Worked example: last request at 10000 ms and now 13000 ms gives 3000 < 5000, so the
		// listing is delayed. Math.abs also authorizes a request when the clock jumps back more
		// than 5 s.
		final boolean authorizedToPerformRequest = Math.abs(now - timeOfLastRequest) >= MIN_DELAY_BETWEEN_REQUEST;
			
		// not allowed to perform request, but no remote list delayed
		if (!authorizedToPerformRequest && !delayedRemoteListScheduled) {
		
			Log.w(getClass().getName(), "Delaying list media request");
			
			delayedRemoteListScheduled = true;
			// The runnable keeps the location of the call that scheduled it. Locations from calls
			// made during the delay are dropped by the next branch.
			delayedRemoteListRunnable = new Runnable() {
				@Override
				public void run() {
					delayedRemoteListScheduled = false;
					remoteListBannersAtLocation(location);
				}
			};
			
			Log.d(getClass().getName(), "will delayed remote list in " + MIN_DELAY_BETWEEN_REQUEST + "ms");
			mainThreadHandler.postDelayed(delayedRemoteListRunnable, MIN_DELAY_BETWEEN_REQUEST);
			
		// not allowed to perform request, and a remote list is already delayed
		} else if (delayedRemoteListScheduled) {
			
			Log.w(getClass().getName(), "Cannot remote list medias, a delay task is scheduled");
			
			
		// authorized to perform request
		} else {
			
			// The timestamp is updated even when a listing is in progress or the agent is not
			// ready, so those cases also start a new 5 s window.
			timeOfLastRequest = now;
			
			// no list medias action in progress
			if (!mediasListingInProgress) {
				
				if (agent.isReady()) {
					
					mediasListingInProgress = true;
					
					// The completion handler calls processNextBannerAtLocation, which throws
					// unless on the main thread, so completion must arrive there.
					apiService.start(new ServiceAction(LIST_MEDIAS_ACTION, EXTRA_LOCATION, location));
					
				} else {
					
					Log.w(getClass().getName(), "agent not ready, cannot list medias");
					
					for (CampaignControllerObserver observer : safeGetObserversCopy()) {
						observer.noMediaToDisplay();
					}
					
				}
			}
			
			
		}
		
	}
	
	/**
	 * Only the LIST_MEDIAS_ACTION tag is handled; any other tag yields a null result and is
	 * ignored on completion.
	 */
	private final PromobiServiceHelperActionFacade apiService = new PromobiServiceHelperActionFacade() {
		
		@Override
		public void onResumeRequestDidSucceed(ServiceAction action) {}
		
		@Override
		public String performServiceHelperRequest(ServiceAction action) {
			
			String result = null;
			
			if (LIST_MEDIAS_ACTION.equals(action.getTag())) {
				Location location = (Location) action.getExtra(EXTRA_LOCATION);
				result = PromobiServiceHelper.getInstance().listBanners(location);
			}
			
			return result;
		}

		@Override
		public ManagedObjectContext getManagedObjectContext() {
			return moc;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onCompleteRequest(ServiceAction action, final boolean succeed, Object response) {
			
			if (LIST_MEDIAS_ACTION.equals(action.getTag())) {
				
				// Cleared first so that the processNextBannerAtLocation call below is not blocked
				// by the in-progress check.
				mediasListingInProgress = false;
				
				if (!succeed || response == null) {
					Log.e(getClass().getName(), "fail to list medias, consider no media: " + response);
					
					for (CampaignControllerObserver observer : safeGetObserversCopy()) {
						observer.noMediaToDisplay();
					}
					
				} else {
					
					// A successful response replaces the whole cache. A response that is not a
					// List leaves the cache empty, and observers get noMediaToDisplay.
					recentMedias.clear();
					
					if (response instanceof List) {
						recentMedias.addAll((List<Media>) response);
					}
					
					Log.i(getClass().getName(), "list " + recentMedias.size() + " medias");
					final Location location = (Location) action.getExtra(EXTRA_LOCATION);
					
					// reporting expiration date & location
					final DateTime now = DateTime.now(TimeZone.getDefault());
					// Every media from one listing shares one expiration, 2 minutes ahead: listed
					// at 10:59, they expire at 11:01.
					final DateTime expirationDate = now.plus(0, 0, 0, 0, EXPIRATION_OFFSET, 0, 0, DateTime.DayOverflow.Spillover);
					
					for (Media media : recentMedias) {
						// This stamped location is what later banner requests measure their 1000 m
						// distance against.
						media.setQueryLocationLatitude(location.getLatitude());
						media.setQueryLocationLongitude(location.getLongitude());
						media.setExpirationDate(expirationDate);
						media.save();
					}
					
					if (recentMedias.isEmpty()) {
						
						for (CampaignControllerObserver observer : safeGetObserversCopy()) {
							observer.noMediaToDisplay();
						}
						
					} else {
						// The medias were just stamped with this location and a future expiration,
						// so this call normally serves the first one at once.
						processNextBannerAtLocation(location);
					}
				}
				
			}
			
		}
	};
	
	// ------------------------------------------------
	
	public void reportMediaInteraction(final Media media, final ReportTypeEnum interaction) {

		Log.d(getClass().getName(), "report media (" + media.getIdentifier() + ") interaction: " + interaction);
		
		// Readiness is checked on the PromobiAgent singleton, not on the agent passed to the
		// constructor.
		if (PromobiAgent.getInstance().isReady()) {
			
			PromobiServiceHelper.getInstance().reportMediaInteraction(media.getIdentifier(), interaction, UDIDGenerator.getUdid(PromobiAgent.getInstance().getContext()));
			
		// agent is not ready on report, postpone it after it's ready
		} else {
			
			Log.i(getClass().getName(), "postpone media (" + media.getIdentifier() + ") interaction report, agent not ready");
			
			// The postponed report reads the UDID when it runs, not when it is queued.
			PromobiAgent.getInstance().addOnAgentReadyRunnable(new Runnable() {
				@Override
				public void run() {
					PromobiServiceHelper.getInstance().reportMediaInteraction(media.getIdentifier(), interaction, UDIDGenerator.getUdid(PromobiAgent.getInstance().getContext()));
				}
			});
			
		}
		
	}

	/**
	 * This interface allows you to make observe events relative to CampaignController
	 */
	public interface CampaignControllerObserver {

		/**
		 * This method is triggered when a new media should be displayed
		 * 
		 * @param media
		 *            the media to display
		 */
		void displayMedia(Media media);

		/**
		 * This method is triggered when no media can be provided
		 * (remote query failed or gave no result, or agent not ready).<br/><br/>
		 * 
		 * Consequence of calling this method is: stop displaying any media view in UI
		 */
		void noMediaToDisplay();
	}

	
	

}
