/*
 * Hands out one ManagedObjectContext per data-model authority for each thread. A ThreadLocal gives
 * every thread its own manager, whose map creates a context on the first request and returns it
 * afterwards. Static atomic counters record reuse across all threads for stats.
 */
package com.selvara.orm;

import android.content.Context;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ManagedObjectContextManager {
	// ---- Static Variables ---------------------------------------------------
	private static ThreadLocal<ManagedObjectContextManager> THREAD_LOCAL = new ThreadLocal<ManagedObjectContextManager>() {
		@Override
		protected ManagedObjectContextManager initialValue() {
			// Runs on a thread's first getInstance call, so contexts created through one thread's
			// manager are not returned to another thread.
			return new ManagedObjectContextManager();
		}
	};
	
	/**
	 * These counters are static, so they add up requests from every thread's manager, atomically.
	 */
	private static final AtomicInteger reusabilityHit = new AtomicInteger();
	private static final AtomicInteger reusabilityMiss = new AtomicInteger();
	
	// ---- Instance Constants -------------------------------------------------
	private final Map<String, ManagedObjectContext> dataModelToMoc = new WeakHashMap<String, ManagedObjectContext>();
	
	// ---- Constructors/Initializers/Finalizers -------------------------------
	public static ManagedObjectContextManager getInstance() {
		return THREAD_LOCAL.get();
	}
	
	// ---- Public Methods -----------------------------------------------------
	public ManagedObjectContext getManagedObjectContext(Context context, DataModel dataModel) {
		// Keyed by authority only, so on a hit the passed Context is ignored. Weak keys let an
		// entry vanish once its key string is no longer strongly reachable, and the next call then
		// builds a new context.
		ManagedObjectContext moc = dataModelToMoc.get(dataModel.getAuthority());
		if (moc == null) {
			reusabilityMiss.incrementAndGet();
			// The new context keeps the application context, not the caller's.
			moc = new ManagedObjectContext(context.getApplicationContext(), dataModel);
			dataModelToMoc.put(dataModel.getAuthority(), moc);
		}
		else {
			reusabilityHit.incrementAndGet();
		}
		return moc;
	}
	
	public static String stats() {
		int hits = reusabilityHit.get();
		// Example: 9 hits and 1 miss make 10 requests and a 90.00 % ratio.
		int cacheRequests = hits+reusabilityMiss.get();
		float hitRatio = 0.f;
		if (cacheRequests > 0)
			hitRatio = (float)hits/cacheRequests;
		return String.format(Locale.ENGLISH, "ManagedObjectContextManager: %d getManagedObjectContext requests, %.2f %% reusability hit ratio", cacheRequests, 100*hitRatio);
	}
}
