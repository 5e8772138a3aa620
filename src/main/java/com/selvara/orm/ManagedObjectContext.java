/*
 * Keeps one in-memory ManagedObject per content URI for a data model, loading missing objects
 * through QuerySet and registering one content observer per cached URI so that outside changes
 * refresh or evict the cached copy. A small state machine moves between STARTED and STOPPED and
 * ends in DESTROYED. While the context is stopped, change notifications are collected in
 * pendingUris and replayed when it starts again. Reaching DESTROYED unregisters every observer and
 * empties the cache, after which the cache, query and write methods throw IllegalStateException.
 * Inserts, updates and deletes go through QuerySet, and deleting also evicts the object and its
 * observer first.
 */
package com.selvara.orm;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.selvara.orm.internals.StateMachine;
import com.selvara.orm.models.ManagedObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ManagedObjectContext {
	// ---- Static Constants ---------------------------------------------------
	private enum EVENT {
		DID_START,
		DID_STOP,
		DID_DESTROY,
	};
	
	private enum STATE {
		STARTED,
		STOPPED,
		DESTROYED,
	};
	
	// ---- Instance Variables -------------------------------------------------
	private int cacheHit = 0;
	/**
	 * cacheHit and cacheMiss are counted only by lookups that consult the cache, in getObject and
	 * in the per-URI path of getObjects; stats turns them into a ratio.
	 */
	private int cacheMiss = 0;
	
	private Context context = null;
	private DataModel dataModel = null;
	/**
	 * Holds at most one object per URI; cache replaces any earlier entry for the same URI.
	 */
	private Map<Uri, ManagedObject> managedObjects = null;
	/**
	 * Kept in step with managedObjects: cache adds an observer once per URI, while deleteObject,
	 * refreshObject and onDestroy unregister it and remove it.
	 */
	private final Map<Uri, ManagedObjectContentObserver> managedObjectObservers = new HashMap<Uri, ManagedObjectContentObserver>();
	/**
	 * Created lazily and shared by every observer, so observers never hold this context strongly.
	 */
	private java.lang.ref.WeakReference<ManagedObjectContext> weakRef = null;	
	/**
	 * Created on the constructing thread, so observer callbacks arrive on that thread's Looper,
	 * which that thread must have.
	 */
	private Handler handler = null;
	private StateMachine stateMachine = null;
	/**
	 * Tracks start and stop calls apart from the state machine; it begins false although the state
	 * begins as STARTED.
	 */
	private boolean started = false;
	/**
	 * Non-null only from the move into STOPPED until the next move into STARTED; observers queue
	 * changed URIs in it meanwhile.
	 */
	private Set<Uri> pendingUris = null;

	
	
	private final StateMachine.StateMachineListener stateMachineListener = new StateMachine.StateMachineListener()
	{
		@Override public void willChangeStateTo(StateMachine sm, Object trgState, Object event, Map<String, Object> extras) {
			// The set is created as the move into STOPPED begins, and its presence is what makes
			// observers queue rather than refresh.
			if (trgState == STATE.STOPPED) // stopping
			{
				// create a set to store the URIs
				pendingUris = new HashSet<Uri>();
			}
		}

		@Override public void didChangeStateFrom(StateMachine sm, Object srcState, Object event, Map<String, Object> extras) { }

		@Override public void didChangeStateTo(StateMachine sm, Object trgState, Object event, Map<String, Object> extras) {
			// The set drops duplicates, so each queued URI is refreshed once; URIs evicted in the
			// meantime are no longer cached and refreshObject skips them.
			if (trgState == STATE.STARTED && pendingUris != null) { // starting
				// process URIs
				for (Uri uri : pendingUris) {
					refreshObject(uri);
				}
				// release them
				pendingUris = null;
			}
		}
	};

	// ---- Constructors/Initializers/Finalizers -------------------------------
	public ManagedObjectContext(Context context, DataModel dataModel) {
		this.context = context;
		this.dataModel = dataModel;
		this.managedObjects = new HashMap<Uri, ManagedObject>();
		this.handler = new Handler();
		
		// STARTED and STOPPED swap on DID_STOP and DID_START, and either can move to DESTROYED.
		// DESTROYED has no transition out, and only the transitions into it carry a handler, which
		// releases resources.
		this. stateMachine = new StateMachine(STATE.STARTED);
		stateMachine.setListener(stateMachineListener);
		stateMachine.addTransition(STATE.STARTED, STATE.STOPPED, EVENT.DID_STOP, null);
		stateMachine.addTransition(STATE.STOPPED, STATE.STARTED, EVENT.DID_START, null);
		stateMachine.addTransition(STATE.STARTED, STATE.DESTROYED, EVENT.DID_DESTROY, new StateMachine.StateMachineTransitionHandler() {
			@Override public void handleEvent(StateMachine sm, Object srcState, Object trgState, Object event, java.util.Map<String, Object> extras) {
				onDestroy();
			}
		});
		stateMachine.addTransition(STATE.STOPPED, STATE.DESTROYED, EVENT.DID_DESTROY, new StateMachine.StateMachineTransitionHandler() {
			@Override public void handleEvent(StateMachine sm, Object srcState, Object trgState, Object event, java.util.Map<String, Object> extras) {
				onDestroy();
			}
		});
	}
	
	/**
	 * Runs onDestroy for a context dropped without destroy(); if destroy already ran, the observer
	 * map is empty and this only clears the maps again.
	 */
	@Override protected void finalize() throws Throwable {
		onDestroy();
		super.finalize();
	}
	
	private void onDestroy()
	{
		// clear resources
		for (ManagedObjectContentObserver obs : managedObjectObservers.values())
		{
			// Unregistering every observer keeps the resolver from calling back into this context
			// after it is destroyed.
			context.getContentResolver().unregisterContentObserver(obs);
		}
		managedObjectObservers.clear();
		managedObjects.clear();
		weakRef = null;
		pendingUris = null;
	}
	
	// ---- Public Methods -----------------------------------------------------
	public void start()
	{
		// The flag makes consecutive start() calls send DID_START only once.
		if (!started)
		{
			started = true;
			stateMachine.processEvent(EVENT.DID_START, null);
		}
	}
	
	public void stop()
	{
		if (started) {
			started = false;
			stateMachine.processEvent(EVENT.DID_STOP, null);
		}
	}
	
	public void destroy()
	{
		if (started) {
			started = false;
		}
		// The state check makes repeated destroy() calls send DID_DESTROY only once.
		if (stateMachine.getState() != STATE.DESTROYED)
			stateMachine.processEvent(EVENT.DID_DESTROY, null);
	}
	
	public java.lang.ref.WeakReference<ManagedObjectContext> getWeakRef()
	{
		if (weakRef == null)
			weakRef = new java.lang.ref.WeakReference<ManagedObjectContext>(this);
		return weakRef;
	}
	
	public Context getContext() {
		return context;
	}
	
	public DataModel getDataModel() {
		return dataModel;
	}
	
	public ManagedObject getFromCache(Uri objectUri) {
		assertOnDestroyed();
		return managedObjects.get(objectUri);
	}
	
	public void cache(ManagedObject mo) {
		assertOnDestroyed();
		final Uri uri = mo.getUri();
		ManagedObjectContentObserver observer = managedObjectObservers.get(uri);
		if (observer == null) {
			observer = new ManagedObjectContentObserver(handler, getWeakRef(), uri);
			// notifyForDescendants is false, so only changes to this exact URI are reported;
			// caching again for a URI keeps its existing observer and only replaces the object.
			context.getContentResolver().registerContentObserver(uri, false, observer);
			managedObjectObservers.put(uri, observer);
		}
		managedObjects.put(uri, mo);
	}
	
	public ManagedObject getObject(Uri objectUri) {
		assertOnDestroyed();
		return getObject(objectUri, true);
	}
	
	private ManagedObject getObject(Uri objectUri, boolean useCache) {
		ManagedObject mo = null;
		if (useCache) {
			// A hit counts as cacheHit; a miss counts cacheMiss and falls through to a load.
			mo = getFromCache(objectUri);
			if (mo != null)
				cacheHit++;
			else
				cacheMiss++;
		}
		if (mo == null) {
			String entityName = objectUri.getPathSegments().get(0);
			QuerySet qs = new QuerySet(this, dataModel.getEntity(entityName));
			mo = qs.get(ContentUris.parseId(objectUri));
			if (mo != null) {
				cache(mo);
			}
		}
		return mo;
	}
	
	public QuerySet getObjects(Entity entity) {
		assertOnDestroyed();
		return new QuerySet(this, entity);
	}
	
	public QuerySet getObjects(String entityName) {
		assertOnDestroyed();
		return new QuerySet(this, dataModel.getEntity(entityName));
	}
	
	private Collection<ManagedObject> getObjects(Collection<Uri> uriCollection, boolean useCache) {
		assertOnDestroyed();
		List<ManagedObject> managedObjects = null;
		// A null collection yields an empty list.
		if (uriCollection == null) {
			managedObjects = new ArrayList<ManagedObject>();
		}
		else {
			managedObjects = new ArrayList<ManagedObject>(uriCollection.size());
			// The pre-scan counts cache misses and stops at the second one. For three URIs with
			// one miss, each URI is served from the cache or loaded singly; with two misses, or
			// with useCache false, one IN query per entity reloads the whole collection.
			int managedObjectToRefreshCount = 0;
			if (useCache) {
				for (Uri objectUri : uriCollection)
				{
					if (getFromCache(objectUri) == null && ++managedObjectToRefreshCount > 1)
						break;
				}
			}
			if (managedObjectToRefreshCount > 1 || !useCache) {
				// build a single request per entityname
				Map<String, List<Object>> idsPerEntityName = new HashMap<String, List<Object>>();
				Set<ManagedObject> unorderedManagedObject = new HashSet<ManagedObject>(uriCollection.size());
				for (Uri objectUri : uriCollection)
				{
					String entityName = objectUri.getPathSegments().get(0);
					List<Object> ids = idsPerEntityName.get(entityName);
					if (ids == null) {
						ids = new ArrayList<Object>();
						idsPerEntityName.put(entityName, ids);
					}
					ids.add(ContentUris.parseId(objectUri));
				}
					
				
				// Objects here come from the queries, not from the cache, even for URIs that are
				// already cached, and they are not passed to cache().
				for (Map.Entry<String, List<Object>> entry : idsPerEntityName.entrySet())
				{
					String entityName = entry.getKey();
					List<Object> ids = entry.getValue();
					unorderedManagedObject.addAll(getObjects(entityName).filter(new Q("id", "IN", ids)).result());
				}
				
				// Restores the caller's order by matching each URI against the loaded objects; a
				// URI whose row was not found adds nothing, so the result can be shorter than the
				// input.
				for (Uri objectUri : uriCollection)
				{
					for (ManagedObject mo : unorderedManagedObject)
					{
						if (mo.getUri().equals(objectUri)) {
							managedObjects.add(mo);
							break;
						}
					}
				}
			}
			else {
				// build a QuerySet request per entityname
				Map<String, QuerySet> querySetToEntityName = new HashMap<String, QuerySet>();
				// QuerySets are reused per entity name across the loop; a URI with no row adds
				// null, so this list keeps the input's length and order.
				for (Uri objectUri : uriCollection)
				{
					ManagedObject mo = null;
					if (useCache) {
						mo = getFromCache(objectUri);
						if (mo != null)
							cacheHit++;
						else
							cacheMiss++;
					}
					if (mo == null) {
						String entityName = objectUri.getPathSegments().get(0);
						QuerySet qs = null;
						if (querySetToEntityName.containsKey(entityName)) {
							qs = querySetToEntityName.get(entityName);
						}
						else {
							qs = new QuerySet(this, dataModel.getEntity(entityName));
							querySetToEntityName.put(entityName, qs);
						}
						mo = qs.get(ContentUris.parseId(objectUri));
						if (mo != null) {
							cache(mo);
						}
					}
					managedObjects.add(mo);
				}
			}
		}
		return managedObjects;
	}
	
	public Collection<ManagedObject> getObjects(Collection<Uri> uriCollection) {
		assertOnDestroyed();
		return getObjects(uriCollection, true);
	}
	
	public ManagedObject insertObject(Entity entity, ContentValues values) {
		assertOnDestroyed();
		QuerySet qs = new QuerySet(this, entity);
		// The URI returned by the insert is loaded and cached through getObject.
		return getObject(qs.insert(values));
	}
	
	public void insertObjects(Entity entity, ContentValues[] listOfcontentValues) {
		assertOnDestroyed();
		QuerySet qs = new QuerySet(this, entity);
		// Bulk-inserted rows are neither loaded nor cached.
		qs.insert(listOfcontentValues);
	}
	
	public ManagedObject insertObject(String entityName, ContentValues values) {
		assertOnDestroyed();
		return insertObject(dataModel.getEntity(entityName), values);
	}
	
	public void updateObject(ManagedObject mo) {
		assertOnDestroyed();
		Entity entity = mo.getEntity();
		// Writes all of the object's current values to the row with its id; the cache entry is not
		// touched here.
		QuerySet qs = (new QuerySet(this, entity)).filter("id", mo.getId());
		ContentValues values = mo.getValues();
		qs.update(values);
	}
	
	public void deleteObject(ManagedObject mo) {
		assertOnDestroyed();
		Uri uri = mo.getUri();
		// The object leaves the cache and its observer is unregistered before the row is deleted,
		// so this context keeps no observer for the deleted URI.
		managedObjects.remove(uri);
		final ManagedObjectContentObserver observer = managedObjectObservers.get(uri);
		if (observer != null) {
			context.getContentResolver().unregisterContentObserver(observer);
			managedObjectObservers.remove(uri);
		}
		mo.detach();
		Entity entity = mo.getEntity();
		QuerySet qs = (new QuerySet(this, entity)).filter("id", mo.getId());
		qs.delete();
	}
	
	public boolean canHandle(Uri uri) {
		assertOnDestroyed();
		return dataModel.canHandle(uri);
	}
	
	public String stats() {
		// Example: 3 hits and 1 miss give 4 requests and a 75.00 % ratio; with no requests the
		// ratio stays 0.
		int cacheRequests = cacheHit+cacheMiss;
		float hitRatio = 0.f;
		if (cacheRequests > 0)
			hitRatio = (float)cacheHit/cacheRequests;
		return String.format(Locale.ENGLISH, "ManagedObjectContext: %d cache requests, %.2f %% cache hit ratio", cacheRequests, 100*hitRatio);
	}
	
	// ---- Private Methods ----------------------------------------------------
	private void assertOnDestroyed() {
		// Only DESTROYED is refused; a stopped context still serves reads and writes.
		if (stateMachine.getState() == STATE.DESTROYED)
			throw new IllegalStateException("ManagedObjectContext has been destroyed, illegal access.");
	}
	
	private void refreshObject(Uri objectUri)
	{
		// URIs that are not cached, including ones evicted while queued, are ignored.
		ManagedObject mo = getFromCache(objectUri);
		if (mo != null) {
			QuerySet qs = new QuerySet(this, mo.getEntity().getName());
			// A false result means the row is gone, so the object is evicted, its observer
			// unregistered and the object detached, as deleteObject does.
			if (!qs.refreshManagedObject(mo)) {
				// the object no longer exists: forget it
				managedObjects.remove(objectUri);
				final ManagedObjectContentObserver observer = managedObjectObservers.get(objectUri);
				if (observer != null) {
					context.getContentResolver().unregisterContentObserver(observer);
					managedObjectObservers.remove(objectUri);
				}
				mo.detach();
			}
		}
	}
	
	/**
	 * Query uses this as the originator of its change notifications; it returns null for URIs not
	 * cached here and does not check for destruction.
	 */
	public ManagedObjectContentObserver getObserver(Uri uri)
	{
		return managedObjectObservers.get(uri);
	}
	
	/**
	 * Static, and holding its context only weakly, so the content resolver's hold on a registered
	 * observer does not keep a dropped context from being collected and finalized.
	 */
	static class ManagedObjectContentObserver extends ContentObserver {
		private java.lang.ref.WeakReference<ManagedObjectContext> managedObjectContextRef  = null;
		private android.net.Uri uri = null;
		
		public ManagedObjectContentObserver(Handler handler, java.lang.ref.WeakReference<ManagedObjectContext> managedObjectContextRef, Uri uri) {
			super(handler);
			this.managedObjectContextRef = managedObjectContextRef;
			this.uri = uri;
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			// With self notifications refused, a change notified with this observer as originator
			// does not call onChange on it.
			return false;
		}
		 
		@Override
		public void onChange(boolean selfChange) {
			// The one-argument callback forwards the URI this observer was registered for.
			onChange(selfChange, uri);
		}
 
		/**
		 * The two-argument onChange exists only on newer platform levels, hence the lint
		 * suppression; older levels reach it through the one-argument form.
		 */
		@SuppressLint("Override")
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Order matters here. A non-null pendingUris means stopped, so the URI is queued.
			// Otherwise it is refreshed only when STARTED, and a destroyed context just logs.
			// A collected context has nothing left to refresh.
			ManagedObjectContext managedObjectContext = managedObjectContextRef.get();
			if (!selfChange && managedObjectContext != null)
			{
				if (managedObjectContext.pendingUris != null) {
					managedObjectContext.pendingUris.add(uri);
				}
				else if (managedObjectContext.stateMachine.getState() == STATE.STARTED)
				{
					managedObjectContext.refreshObject(uri);
				}
				else
					Log.w(getClass().getName(), "onChange on a stopped or destroyed moc for "+managedObjectContext+" with uri "+uri);
			}
		}
	}
		
}
