package com.selvara.essencemotards.gasprice.service;

import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade to hide orchestration between different {@link GasStationServiceHelper} requests.
 * 
 * Designed to ease asyncronous data fetching against the gas station service into Fragment lifecycle
 * (but not restricted to).
 * 
 * <ul>
 * <li>You may use this class to simply start a request for a specific tag with
 * {@link #start(String...)}. In this case, you only have to implement the following method :
 * <ul>
 * <li>{@link #performServiceHelperRequest(String)}: invoke the right {@link GasStationServiceHelper}
 * method to actually start querying the service. Return the request uid provided by the
 * {@link GasStationServiceHelper}.</li>
 * <li>{@link #onCompleteRequest(String, boolean, Object)}: your way to get back fetched data whenever
 * request is complete, successfully or not.</li>
 * <li>{@link #getManagedObjectContext()}: required by the providing {@link GasStationServiceHelper}.</li>
 * </ul>
 * </li>
 * <li>You may alternatively have to support several service requests at once. In this case, you will use
 * {@link #start(String...)} and {@link #resume(String...)} methods invoked from your Fragment lifecycle.
 * You only have to implement :
 * <ul>
 * <li>{@link #onResumeRequestDidSucceed(String)}: these callback is invoked when {@link #resume(String...)}
 * is called with a tag for which service request has been acknoledged. The implementation is up to
 * your usecase.</li>
 * <li>{@link #onResumeRequestDidFailed(String)}: symmetrically, this callback is invoked when the service
 * request has failed.</li>
 * </ul>
 * </li>
 * </ul>
 */
public abstract class GasStationServiceHelperFacade {

	/**
	 * Keys are request uids from GasStationServiceHelper and values are the caller's tags. Several
	 * uids may map to the same tag. Null keys and null values are never stored.
	 */
	private final Map<String, String> requestUidToTag = new HashMap<String, String>();

	private final GasStationServiceHelper.ServiceHelperObserver observer = new GasStationServiceHelper.ServiceHelperObserver() {

		@Override
		public final void onReceiveResult(String requestUid, boolean succeed, Object data) {
			// HashMap.get yields null for a uid that is no longer tracked, so onCompleteRequest
			// can receive a null tag.
			String tag = getRequestUidToTag().get(requestUid);
			// The entry is dropped before the callback runs. If the callback calls start() for the
			// same tag, it then launches a new request instead of matching this finished uid.
			removeRequestUid(requestUid);
			GasStationServiceHelperFacade.this.onCompleteRequest(tag, succeed, data);
		}

		@Override
		public ManagedObjectContext getManagedObjectContext() {
			return GasStationServiceHelperFacade.this.getManagedObjectContext();
		}

	};

	/**
	 * Start several requests at once. For each tag, a matching tracked request is resumed; only a tag without
	 * one gets a new request.
	 * 
	 * @param tags
	 */
	public void start(String... tags) {
		startRequests(tags);
	}

	/**
	 * Resumes an arbitrary number of requests. This requests may be partially complete or completed at all. We should
	 * retry to get complete request to know if we have to notify the error in one form or another.
	 * 
	 * @param tags
	 */
	public void resume(String... tags) {
		// Resume never launches a request for a tag with no tracked entry. It only re-observes
		// pending requests or reports finished ones.
		for (String tag : tags) {
			tryToResumeRequest(tag);
		}
	}

	/**
	 * Stops any request flowing into the facade
	 */
	public void pause() {
		// Only the observer is detached; tracked uids stay in the map so a later resume() can find
		// them.
		GasStationServiceHelper.getInstance().removeObserver(observer);
	}

	/**
	 * Triggered when a pending request has failed while a {@link #resume(String...)} request has been invoked. In this
	 * case, we should restart the initial request if possible.
	 */
	public void onResumeRequestDidFailed(String tag) {
		// The default reaction retries the tag with a fresh request. Subclasses may override it to
		// report the error instead.
		startRequest(tag);
	}

	/**
	 * Triggered whenever a request is complete.
	 * 
	 * @param tag
	 * @param success
	 * @param data
	 */
	public abstract void onCompleteRequest(String tag, boolean success, Object data);

	/**
	 * Triggered when a pending request has succeed while a {@link #resume(String...)} request has been invoked.
	 * 
	 * @param tag
	 */
	public abstract void onResumeRequestDidSucceed(String tag);

	/**
	 * Performs a request to a service helper
	 */
	public abstract String performServiceHelperRequest(String tag);

	/**
	 * Provide the {@link ManagedObjectContext} in charge for processing service.
	 */
	public abstract ManagedObjectContext getManagedObjectContext();

	/*
	 * UTILITIES
	 */

	private final void addRequestUid(String requestUid, String tag) {
		// startRequest already filters null uids, so from there only a null tag reaches this
		// check.
		if (requestUid == null || tag == null) {
			throw new IllegalArgumentException("Invalid requestUid or tag");
		}
		requestUidToTag.put(requestUid, tag);
		// The observer is registered per uid, so each new request needs its own registration.
		GasStationServiceHelper.getInstance().addObserver(observer, requestUid);
	}

	private final void removeRequestUid(String requestUid) {
		requestUidToTag.remove(requestUid);
	}

	/**
	 * @return the requestUidToTag map
	 */
	private final Map<String, String> getRequestUidToTag() {
		return requestUidToTag;
	}

	/**
	 * Start a request for a specific tag.
	 * 
	 * @param tag
	 */
	private final void startRequest(String tag) {
		// We don't have a tag on it, so let's start a request for that tag.
		String requestUid = performServiceHelperRequest(tag);
		if (requestUid != null) {
			addRequestUid(requestUid, tag);
		} else {
			Log.w(this.getClass().getName(), "Failed to perform remote request for tag " + tag);
		}
	}

	private final void startRequests(String... tags) {
		for (String tag : tags) {

			boolean requestCompleted = tryToResumeRequest(tag);

			// Request was already handled, let's continue with the other requests
			if (requestCompleted) {
				continue;
			}

			// Let's start a request for that tag.
			startRequest(tag);

		}
	}

	private boolean tryToResumeRequest(String tag) {

		boolean requestCompleted = false;

		// We are going to modify the map in various places, let's copy it.
		Map<String, String> cloneRequestUidToTag = new HashMap<String, String>(requestUidToTag);

		// Iterating the copy is required because removeRequestUid and the resume callbacks change
		// requestUidToTag. Iterating it directly would throw ConcurrentModificationException.
		for (Map.Entry<String, String> entry : cloneRequestUidToTag.entrySet()) {

			String activeTag = entry.getValue();

			// Tags match ignoring case, so "Near" and "near" resume the same request. Stored tags
			// are never null.
			if (!activeTag.equalsIgnoreCase(tag)) {
				continue;
			}

			// Every branch below ends with break, so only the first matching uid is handled. With
			// several uids for one tag, HashMap order decides which one.
			String activeRequestUid = entry.getKey();
			// Whether pending, failed or done, the tracked request is handled here: start() makes no
			// new one for the tag.
			requestCompleted = true;

			// We found an entry having the same tag, let's check if the request is still pending
			if (GasStationServiceHelper.getInstance().isRequestPending(activeRequestUid)) {
				// Observers are dropped by pause(), so a pending request must be re-attached here
				// to deliver its result.
				GasStationServiceHelper.getInstance().addObserver(observer, activeRequestUid);

				// Request is not complete, we should exit directly
				break;
			}

			// We found a completed request,
			// let's remove it from local helper
			removeRequestUid(activeRequestUid);

			// If the request has failed
			if (GasStationServiceHelper.getInstance().isRequestFailed(activeRequestUid)) {

				// The finished uid was removed just above, so a retry started by this callback
				// becomes the only entry for the tag.
				onResumeRequestDidFailed(tag);

				// No more check to do at this point, we should leave
				break;

			}

			// Request succeed, we should leave
			onResumeRequestDidSucceed(tag);
			break;

		}
		return requestCompleted;
	}

}
