package com.selvara.essencemotards.gasprice.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selvara.essencemotards.gasprice.model.BikerProfile;
import com.selvara.essencemotards.gasprice.model.BoundaryBox;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.essencemotards.gasprice.service.contract.ListGasStationBBoxContract;
import com.selvara.essencemotards.gasprice.service.contract.ListNearGasStationContract;
import com.selvara.essencemotards.gasprice.service.contract.UserUpdateContract;
import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.rest.service.ServiceContract;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Singleton that starts GasStationService for contracts. Identical in-flight contracts are merged
 * into one service run, and the local broadcast result is routed to each request's observer. All
 * public methods must run on the main thread.
 */
public final class GasStationServiceHelper {

    /**
     * Observer interface
     * 
     * 
     */
    public static interface ServiceHelperObserver {

        /**
         * Callback called on observer when a result is received
         * 
         * @param requestKey
         *            the key that is passed to identify the request that's being processed (the very key got from
         *            postRequest)
         * @param status
         *            the status of the request (success/failure). dependending of the status, userInfo is a data or an
         *            error
         * @param userInfo
         *            the result data if success, the error otherwise
         */
        void onReceiveResult(String requestKey, boolean status, Object userInfo);

        ManagedObjectContext getManagedObjectContext();
    };

    /**
     * Maps a contract key to every request uid waiting on that command. One service result answers
     * all of them.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<String, Set<String>> commandToRequestUids = new HashMap<String, Set<String>>();

    /**
     * Requests that failed while no observer was registered. Nothing shown here ever removes an
     * entry.
     */
    private final Set<String> failedRequests = new HashSet<String>();

    /**
     * A uid is pending from postRequest until a broadcast for its contract key arrives.
     */
    private final Set<String> pendingRequests = new HashSet<String>();

    private final Map<String, ServiceHelperObserver> requestObservers = new HashMap<String, ServiceHelperObserver>();

    private Context context = null;
    
    /**
     * Must be called before postRequest, which needs context to start the service.
     */
    public final void init(Context ctx) {
        assertRunOnMainThread();
        context = ctx;
        IntentFilter filter = new IntentFilter(GasStationService.BROADCAST_NAME);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, filter);
    }
    
    private final void assertRunOnMainThread() throws IllegalThreadStateException {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException();
        }
    }


    /**
     * Only the first element is inspected. If it is a Uri the data model handles, the whole list
     * is loaded as Uris. An empty list is returned unchanged.
     */
    private Object loadManagedObject(ManagedObjectContext moc, List<?> result) {
        boolean hasUri = false;
        Iterator<?> it = result.iterator();
        if (it.hasNext()) {
            Object o = it.next();
            hasUri = o instanceof Uri ? moc.getDataModel().canHandle((Uri) o) : false;
        }

        return hasUri ? moc.getObjects((Collection<Uri>) result) : result;
    }

    
    private Object loadManagedObject(ManagedObjectContext moc, Uri result) {
        boolean hasUri = moc.getDataModel().canHandle(result);
        return hasUri ? moc.getObject(result) : result;
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "onReceive called: Broadcast received");
            // This extra comes back on the broadcast because the service copies the input intent's
            // extras.
            final String commandHashKey = intent.getStringExtra(ServiceContract.EXTRA_COMMAND_KEY);
            
            Bundle bundleResult = intent.getBundleExtra(GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE);
            
            final Boolean success = bundleResult.getBoolean(GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS);
            final Object data = bundleResult.get(GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA);
            final Object error = bundleResult.get(GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR);
            
            // null when no request is waiting on this key, e.g. a repeated broadcast after the
            // entry was removed.
            Set<String> pending = commandToRequestUids.get(commandHashKey);
            if (pending != null) {
                for (String requestUid : pending) {
                    ServiceHelperObserver o = requestObservers.get(requestUid);
                    if (o != null) {

                        // On success, a List or Uri result is turned into managed objects through
                        // the observer's own context. Other results are passed unchanged.
                        if (success) {
                            Object realData = data;
                            if (realData instanceof List<?>) {
                                ManagedObjectContext moc = o.getManagedObjectContext();
                                if (moc != null) {
                                    realData = loadManagedObject(moc, (List<?>) data);
                                } else {
                                    Log.w(this.getClass().getName(), "a moc is needed to list result");
                                }
                            } else if (realData instanceof Uri) {
                                ManagedObjectContext moc = o.getManagedObjectContext();
                                if (moc != null) {
                                    realData = loadManagedObject(moc, (Uri) data);
                                } else {
                                    Log.w(this.getClass().getName(), "a moc is needed to list result");
                                }
                            }   
                            o.onReceiveResult(requestUid, success, realData);
                        } else {
                            o.onReceiveResult(requestUid, success, error);
                        }
                    } else if (!success) {
                        failedRequests.add(requestUid);
                    }
                    // The uid stops being pending whether or not an observer was told.
                    pendingRequests.remove(requestUid);
                }
            }
            // The entry is removed, so the next postRequest with this key starts the service
            // again.
            commandToRequestUids.remove(commandHashKey);
        }
    };

    private GasStationServiceHelper() {
    }

    public static final GasStationServiceHelper getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Test if a request has failed while no observer was registered for it
     * 
     * @param requestUid
     *            the request uid that has been generated once the request has been posted
     * @return true if the request failed
     */
    public final boolean isRequestFailed(final String requestUid) {
        assertRunOnMainThread();
        return failedRequests != null ? failedRequests.contains(requestUid) : false;
    }

    /**
     * Test if a request is still pending ( i.e if the result of processing the request by the service is not yet
     * received
     * 
     * @param requestUid
     *            the request uid that has been generated once the request has been posted
     * @return true if the request is pending, false otherwise, or if request is done.
     */
    public final boolean isRequestPending(final String requestUid) {
        assertRunOnMainThread();
        return pendingRequests != null ? pendingRequests.contains(requestUid) : false;
    }


    /**
     * Add an observer for multiple requests uids
     * 
     * @param observer
     *            the observer on which a callback is to be called when a result is received
     * @param requestUids
     *            the request uids for which the callback should be called when a result is received
     */
    public final void addObserver(final ServiceHelperObserver observer, final Set<String> requestUids) {
        assertRunOnMainThread();
        for (String aRequestUid : requestUids) {
            addObserver(observer, aRequestUid);
        }
    }

    /**
     * Add an observer for a specific request
     * 
     * @param observer
     *            the observer on which a callback is to be called when a result is received
     * @param requestUid
     *            the request uid for which the callback should be called when a result is received
     */
    public final void addObserver(final ServiceHelperObserver observer, final String requestUid)
            throws IllegalArgumentException {
        assertRunOnMainThread();
        // An observer can only be added while the result is still awaited. Each uid keeps one
        // observer, and a later call replaces it.
        if (pendingRequests.contains(requestUid)) {
            requestObservers.put(requestUid, observer);

        } else {
            throw new IllegalArgumentException("cannot add observer for a not pending request: " + requestUid);
        }
    }

    /**
     * Remove an observer
     * 
     * @param o
     *            the observer to remove
     */
    public final void removeObserver(final ServiceHelperObserver o) {
        assertRunOnMainThread();
        Iterator<Map.Entry<String, ServiceHelperObserver>> iter = requestObservers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ServiceHelperObserver> obs = iter.next();
            // Compared by identity. Every uid that maps to this observer is unregistered.
            if (obs.getValue() == o) {
                iter.remove();
            }
        }
    }

    /**
     * Post a request by delegating work to an {@link ResourceService}.
     * 
     * @param contract
     *            the contract to send to the service
     * @return a request key
     */
    public final String postRequest(ServiceContract contract) throws IllegalArgumentException {
        assertRunOnMainThread();
        if (!contract.isValid()) {
            throw new IllegalArgumentException();
        }
        // Each call gets a new uid, even for a contract that is already in flight.
        String requestUid = UUID.randomUUID().toString();
        pendingRequests.add(requestUid);
        String commandHashKey = contract.getContractKey();
        // A command with the same key is already running, so this uid waits for that result and no
        // second intent is started.
        if (commandToRequestUids.containsKey(commandHashKey)) {
            Set<String> set = commandToRequestUids.get(commandHashKey);
            set.add(requestUid);
        } else {
            Set<String> requestUids = new HashSet<String>();
            requestUids.add(requestUid);
            commandToRequestUids.put(commandHashKey, requestUids);
            Intent i = contract.toIntent(context);
            context.startService(i);
        }
        return requestUid;
    }

    public final String listNearGasStations(Location loc) throws IllegalArgumentException {
        ListNearGasStationContract contract = new ListNearGasStationContract(loc);
        return postRequest(contract);
    }
    
    public final String listGasStations(BoundaryBox bbox) throws IllegalArgumentException {
        ListGasStationBBoxContract contract = new ListGasStationBBoxContract(bbox);
        return postRequest(contract);
    }
    
    public final String updateUser(BikerProfile bikerProfile, GasTypeEnum preferedGasType) throws IllegalArgumentException {
        UserUpdateContract contract = new UserUpdateContract(bikerProfile, preferedGasType);
        return postRequest(contract);
    }
    
    
    /*
     * Private class : static inner loader principle avoid multi-CPU synchronisation.
     */
    private static final class SingletonHolder {
        /**
         * Created when SingletonHolder is first used by getInstance. Class initialisation
         * guarantees a single instance without locking.
         */
        private static final GasStationServiceHelper instance = new GasStationServiceHelper();
    }
}
