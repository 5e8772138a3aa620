/*
 * Lets a subclass issue PromobiServiceHelper requests keyed by ServiceAction and receive one
 * completion callback per request. For each action, start and resume look for an equal tracked
 * action. If its request is still pending, the shared observer is reattached; otherwise the uid is
 * dropped and onResumeRequestDidFailed or onResumeRequestDidSucceed runs, depending on
 * isRequestFailed. Only start sends a new request through performServiceHelperRequest when no
 * equal action is tracked. pause detaches the observer but keeps the map, so a later resume can
 * reattach to requests that are still pending.
 */
package com.selvara.promobiandroidagent.service.facade;

import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one request uid per ServiceAction. Actions are matched with ServiceAction.equals, which
 * compares the tag and the extras, not identity.
 */
public abstract class PromobiServiceHelperActionFacade {

    /**
     * Filled only by addRequestUid, with non-null keys and values; an entry leaves when its result
     * arrives or when a resume finds its request no longer pending.
     */
    private final Map<String, ServiceAction> requestUidToAction = new HashMap<String, ServiceAction>();

    private final PromobiServiceHelper.ServiceHelperObserver observer = new PromobiServiceHelper.ServiceHelperObserver() {

        @Override
        public final void onReceiveResult(final String requestUid,
                                          final boolean succeed,
                                          final Object data) {
            // The lookup must come before the removal; for a uid this facade never tracked, the
            // action passed on is null.
            final ServiceAction action = requestUidToAction.get(requestUid);
            removeRequestUid(requestUid);
            onCompleteRequest(action, succeed, data);
        }

        @Override
        public ManagedObjectContext getManagedObjectContext() {
            return PromobiServiceHelperActionFacade.this.getManagedObjectContext();
        }
    };

    public abstract String performServiceHelperRequest( final ServiceAction action );
    public abstract void onCompleteRequest(final ServiceAction action,
                                           final boolean succeed,
                                           final Object data);

    /**
     * The retry goes through startRequest, so a non-null new uid is tracked for the same action
     * and observed again.
     */
    public void onResumeRequestDidFailed(final ServiceAction action) {
        // Default behavior is just to retry the request
        this.startRequest(action);
    }

    public abstract void onResumeRequestDidSucceed(final ServiceAction action);

    public abstract ManagedObjectContext getManagedObjectContext();

    public void start(final ServiceAction... actions) {
        this.startRequests(actions);
    }

    /**
     * Unlike start, this ignores an action that has no equal tracked request.
     */
    public void resume(final ServiceAction... actions) {
        for (final ServiceAction action : actions) {
            tryToResumeRequest( action );
        }
    }

    public void pause() {
        PromobiServiceHelper.getInstance().removeObserver( this.observer );
    }

    private final void addRequestUid(final String requestUid, final ServiceAction action) {
        if (requestUid == null || action == null) {
            throw new IllegalArgumentException("Invalid requestUid or action");
        }
        requestUidToAction.put(requestUid, action);
        PromobiServiceHelper.getInstance().addObserver(this.observer, requestUid);
    }

    private final void removeRequestUid(final String requestUid) {
        this.requestUidToAction.remove(requestUid);
    }

    private final void startRequest(final ServiceAction action) {
        final String retryRequestUid = performServiceHelperRequest( action );
        // A null uid means no request was issued: it is logged and not tracked, so a later start
        // sends it again.
        if (retryRequestUid != null) {
            this.addRequestUid( retryRequestUid, action );
        } else {
            Log.w(getClass().getName(),
                                            "Failed to perform remote request for action " + action.getTag());
        }
    }

    private final void startRequests(final ServiceAction... actions) {
        for (final ServiceAction action : actions) {
            final boolean resumed = this.tryToResumeRequest( action );
            if (!resumed) {
                this.startRequest( action );
            }
        }
    }

    private boolean tryToResumeRequest( final ServiceAction action ) {
        boolean resumed = false;
        // Iterates over a copy because removeRequestUid and the resume callbacks, whose default
        // retry adds a new uid, change the live map during the loop.
        final Map<String, ServiceAction> cloneRequestUidToAction = new HashMap<String, ServiceAction>(this.requestUidToAction);
        for ( final Map.Entry<String, ServiceAction> entry : cloneRequestUidToAction.entrySet() ) {
            if ( entry.getValue().equals( action ) ) {
                final String requestUid = entry.getKey();
                // Try to resume pending request
                if ( PromobiServiceHelper.getInstance().isRequestPending(requestUid ) ) {
                    // Reattach observer to the request uid
                    PromobiServiceHelper.getInstance().addObserver(this.observer, requestUid);
                } else {
                    // Remove now useless request uid
                    removeRequestUid(requestUid);
                    // Look if the latest request failed or not
                    if (PromobiServiceHelper.getInstance().isRequestFailed( requestUid )) {
                        onResumeRequestDidFailed(action);
                    } else {
                        onResumeRequestDidSucceed(action);
                    }
                }
                // Counts as resumed whether the request was reattached or had already finished, so
                // startRequests sends nothing new; only the first equal entry is handled.
                resumed = true;
                break;
            }
        }
        return resumed;
    }
}
