/*
 * Posts REST service requests from the main thread and routes their results back to observers by
 * request UID. postRequest gives each call a random UID, marks it pending and files it under its
 * contract key. It starts the service only for the first UID of a key, so later posts with the
 * same key share that one call. The receiver registered in init handles the service's local
 * broadcast: it clears the key's UIDs, turns list or Uri results into managed objects through each
 * observer's context, and calls the observer. The shared maps and sets are touched only on the
 * main thread, which the public request and observer methods assert.
 */
package com.selvara.promobiandroidagent.service;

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

import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.service.contracts.ListAppsContract;
import com.selvara.promobiandroidagent.service.contracts.ListBannersContract;
import com.selvara.promobiandroidagent.service.contracts.ListInterstitialsContract;
import com.selvara.promobiandroidagent.service.contracts.ListSponsorsContract;
import com.selvara.promobiandroidagent.service.contracts.PostDeviceInfosContract;
import com.selvara.promobiandroidagent.service.contracts.ReadSponsorContract;
import com.selvara.promobiandroidagent.service.contracts.ReadSponsorsInfoContract;
import com.selvara.promobiandroidagent.service.contracts.ReportInstalledAppsContract;
import com.selvara.promobiandroidagent.service.contracts.ReportMediaInteractionContract;
import com.selvara.promobiandroidagent.service.contracts.ReportSponsorInteractionContract;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.rest.service.ServiceContract;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PromobiServiceHelper {


    /**
     * True only for a UID whose result arrived as a failure while no observer was attached. A
     * failure delivered to an observer is reported through onReceiveResult instead and is not
     * recorded here.
     */
    public final boolean isRequestFailed(String requestUId){
        assertRunOnMainThread();
        return this.failedRequests != null ? this.failedRequests.contains(requestUId) : false;
    }

    /**
     * True from postRequest until the broadcast for its command has been handled, and still true
     * while the observer's onReceiveResult runs.
     */
    public final boolean isRequestPending(String requestUId){
        assertRunOnMainThread();
        return this.pendingRequests != null ? this.pendingRequests.contains(requestUId) : false;
    }

    /**
     * Called with results on the main thread. The context it returns decides whether list and Uri
     * results become managed objects; when it is null they are passed on raw.
     */
    public interface ServiceHelperObserver{
        public void onReceiveResult(String requestUId, boolean success, Object result);
        public ManagedObjectContext getManagedObjectContext();
    }


    /**
     * Maps a command key to the UIDs waiting on that command. An entry exists only while the
     * service call is in flight and is removed when its broadcast is handled.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<String, Set<String>> commandToRequestUIds = new HashMap<String, Set<String>>();
    private final Set<String> failedRequests = new HashSet<String>();
    private final Set<String> pendingRequests = new HashSet<String>();
    /**
     * Holds at most one observer per UID, and the entry is consumed when its result is delivered.
     */
    private final Map<String, ServiceHelperObserver> requestObservers = new HashMap<String, ServiceHelperObserver>();
    /**
     * Set by init and used by postRequest to build and start service intents.
     */
    private Context context = null;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String commandKey = intent.getStringExtra(ServiceContract.EXTRA_COMMAND_KEY);
            Bundle resultBundle = intent.getBundleExtra(PromobiService.BROADCAST_EXTRA_RESULT_BUNDLE);
            Boolean resultSuccess = resultBundle.getBoolean(PromobiService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS);
            Object resultData = resultBundle.get(PromobiService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA);
            // Every UID that joined this command gets the same success flag and data. The command
            // is cleaned first, so the same command posted again from an observer starts anew.
            Set<String> requestUIds = commandToRequestUIds.remove(commandKey);
            if(requestUIds != null){
                for(String requestUId: requestUIds){
                    ServiceHelperObserver observer = requestObservers.remove(requestUId);
                    if(observer != null){
                        Object convertedResult = resultData;
                        // A list becomes managed objects only if this observer supplies a context.
                        // Without one the raw list is passed on and a warning is logged.
                        if(resultData instanceof List<?>){
                            ManagedObjectContext moc = observer.getManagedObjectContext();
                            if(moc != null){
                                convertedResult = PromobiServiceHelper.this.loadManagedObject(moc, (List<?>) resultData);
                            }
                            else{
                                Log.w(getClass().getName(), "a moc is needed to list result");
                            }
                        }
                        else if(convertedResult instanceof Uri){
                            ManagedObjectContext moc = observer.getManagedObjectContext();
                            if(moc != null){
                                convertedResult = PromobiServiceHelper.this.loadManagedObject(moc, (Uri) resultData);
                            }
                            else{
                                Log.w(getClass().getName(), "a moc is needed to list result");
                            }
                        }
                        observer.onReceiveResult(requestUId, resultSuccess, convertedResult);
                    }
                    else{
                        // With no observer, a failure is remembered so isRequestFailed can report
                        // it later. A success leaves no trace once the pending mark is cleared.
                        if(resultSuccess==false){
                            failedRequests.add(requestUId);
                        }
                    }
                    // Cleared after the callback, which is why isRequestPending still answers true
                    // inside onReceiveResult.
                    pendingRequests.remove(requestUId);
                }
            }
        }
    };


    private PromobiServiceHelper(){
        super();
    }

    /**
     * Must run before any postRequest, because that method uses the stored context. The receiver
     * only sees broadcasts with the service's broadcast name sent through LocalBroadcastManager in
     * this process.
     */
    public final void init(Context context){
        assertRunOnMainThread();
        this.context = context;
        IntentFilter intentFilter = new IntentFilter(PromobiService.BROADCAST_NAME);
        LocalBroadcastManager.getInstance(context).registerReceiver(this.broadcastReceiver, intentFilter);
    }

    /**
     * The maps and sets are plain HashMap and HashSet with no locking, so keeping every access on
     * the main thread keeps them consistent. LocalBroadcastManager also delivers to the receiver
     * on the main thread.
     */
    private final void assertRunOnMainThread() throws IllegalThreadStateException{
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException();
        }
    }


    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object loadManagedObject(ManagedObjectContext moc, List<?> list){
        boolean needLoad = false;
        Iterator<?> iter = list.iterator();
        if(iter.hasNext()){
            Object firstObject = iter.next();
            needLoad =  firstObject instanceof Uri && moc.getDataModel().canHandle((Uri)firstObject);
        }
        return needLoad ? moc.getObjects((Collection<Uri>)list) : list;
    }


    /**
     * Returns the managed object when the data model accepts the Uri, otherwise the Uri itself.
     */
    private Object loadManagedObject(ManagedObjectContext moc, Uri uri){
        return moc.getDataModel().canHandle(uri) ? moc.getObject(uri) : uri;
    }



    // Singleton instance
    private static final class SingletonHolder {
        /**
         * Created when getInstance first loads the holder class, and JVM class initialization
         * makes it a single instance without locking.
         */
        private static final PromobiServiceHelper instance = new PromobiServiceHelper();
    }
    public static final PromobiServiceHelper getInstance(){
        return SingletonHolder.instance;
    }



    /**
     * Registers each UID in turn. If one is not pending, the exception stops the loop, and UIDs
     * that came earlier in iteration order stay registered.
     */
    public final void addObserver(ServiceHelperObserver observerToAdd, Set<String> requestUIds)
    {
        assertRunOnMainThread();

        Iterator<String> iter = requestUIds.iterator();
        while(iter.hasNext()){
            String requestUId = iter.next();
            addObserver(observerToAdd, requestUId);
        }
    }

    /**
     * Add an observer for a given pending request.
     * @param observerToAdd observer notified when the result is received
     * @param requestUId request UID to observe
     * @throws IllegalArgumentException if a not pending request is given
     */
    public final void addObserver(ServiceHelperObserver observerToAdd, String requestUId) throws IllegalArgumentException
    {
        assertRunOnMainThread();

        if(pendingRequests.contains(requestUId) == false){
            throw new IllegalArgumentException("cannot add observer for a not pending request: " + requestUId);
        }
        // Replaces any observer already registered for this UID, so only the last one is called.
        this.requestObservers.put(requestUId, observerToAdd);
    }

    /**
     * Removes an observer. No more used when receiving result.
     * @param observerToRemove the observer to remove.
     */
    public final void removeObserver(ServiceHelperObserver observerToRemove)
    {
        assertRunOnMainThread();

        // Compares by identity and drops every UID this observer held. Those requests stay
        // pending, and a later failure for them is recorded in failedRequests.
        Iterator<Map.Entry<String, ServiceHelperObserver>> iter = requestObservers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ServiceHelperObserver> entry = iter.next();
            if(entry.getValue() == observerToRemove){
                iter.remove();
            }
        }
    }




    public final String postRequest(ServiceContract contract) throws IllegalArgumentException
    {
        assertRunOnMainThread();

        // An invalid contract, such as a banner contract with a null location, throws before any
        // UID is recorded.
        if(contract.isValid() == false){
            throw new IllegalArgumentException();
        }

        String requestUId = UUID.randomUUID().toString();
        pendingRequests.add(requestUId);


        String commandKey = contract.getContractKey();
        // When a call with this key is already in flight, the new UID just joins its set and the
        // service is not started again. For example, two posts whose contracts return the same key
        // get UIDs u1 and u2, cause one startService, and both receive the same result.
        if(commandToRequestUIds.containsKey(commandKey)){
            Set<String> setOfRequestUId = commandToRequestUIds.get(commandKey);
            setOfRequestUId.add(requestUId);
        }
        else{
            Set<String> setOfRequestUId = new HashSet<String>();
            setOfRequestUId.add(requestUId);
            commandToRequestUIds.put(commandKey, setOfRequestUId);
            Intent intent = contract.toIntent(context);
            context.startService(intent);
        }
        return requestUId;
    }


    /**
     * Returns the UID to observe. A null location fails the contract's validity check and throws.
     */
    public final String listBanners(Location location) throws IllegalArgumentException
    {
        return postRequest(new ListBannersContract(location));
    }


    public final String listInterstitials(Location location) throws IllegalArgumentException
    {
        return postRequest(new ListInterstitialsContract(location));
    }

    /**
     * A null zoneId makes the contract invalid, so this throws.
     */
    public final String listSponsors(String zoneId) throws IllegalArgumentException
    {
        return postRequest(new ListSponsorsContract(zoneId));
    }


    public final String readSponsorsInfo(Location location) throws IllegalArgumentException
    {
        // Delegates with a null partition, which ReadSponsorsInfoContract leaves out of its
        // parameter bundle.
        return this.readSponsorsInfo(location, null);
    }

    public final String readSponsorsInfo(Location location, String partition) throws IllegalArgumentException
    {
        return postRequest(new ReadSponsorsInfoContract(location, partition));
    }



    /**
     * A null sponsorId makes the contract invalid, so this throws.
     */
    public final String readSponsor(String sponsorId) throws IllegalArgumentException
    {
        return postRequest(new ReadSponsorContract(sponsorId));
    }




    public final String postDeviceInfos() throws IllegalArgumentException
    {
        return postRequest(new PostDeviceInfosContract());
    }



    public final String reportMediaInteraction(String mediaId, ReportTypeEnum interaction, String udid) throws IllegalArgumentException
    {
        return postRequest(new ReportMediaInteractionContract(mediaId, interaction, udid));
    }


    public final String reportSponsorInteraction(String sponsorId, ReportTypeEnum interaction, String udid) throws IllegalArgumentException
    {
        return postRequest(new ReportSponsorInteractionContract(sponsorId, interaction, udid));
    }




    public final String listApps() throws IllegalArgumentException
    {
        return postRequest(new ListAppsContract());
    }




    public final String reportInstalledApps(List<Long> installed, List<Long> uninstalled) throws IllegalArgumentException
    {
        return postRequest(new ReportInstalledAppsContract(installed, uninstalled));
    }




}
