package com.selvara.promobiandroidagent.service.facade;

import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class PromobiServiceHelperFacade allows a quick and simple way to perform a remote
 * {@link com.selvara.promobiandroidagent.service.PromobiServiceHelper} request. Just extend
 * this class. Then {@link PromobiServiceHelperFacade#start(String...)} will call the
 * {@link PromobiServiceHelperFacade#performServiceHelperRequest(String)} method and keep track of
 * the request uid returned.
 * <br/>Then when the request completed, {@link PromobiServiceHelperFacade#onCompleteRequest(String, boolean, Object)}
 * method will be called by the {@link PromobiServiceHelper} observer.
 * <br/>When calling <code>start(...)</code> or <code>resume(...)</code>, a request already tracked for the
 * same <code>String</code> tag is not sent again: your facade is reassociated to it instead.
 * <br/>Finally don't forget to call {@link PromobiServiceHelperFacade#pause()} in your activity <code>onPause()</code> method.
 *
 */
public abstract class PromobiServiceHelperFacade {

    /**
     * Maps request uid to tag. Tags are matched ignoring case, so "Feed" and "feed" share one
     * request.
     */
    private final Map<String, String> requestUidToTag = new HashMap<String, String>();

    private final PromobiServiceHelper.ServiceHelperObserver observer = new PromobiServiceHelper.ServiceHelperObserver() {

        @Override
        public final void onReceiveResult(final String requestUid,
                                          final boolean succeed,
                                          final Object data) {
            // The tag is read before removal. It is null when the uid is no longer tracked.
            final String tag = getRequestUidToTag().get(requestUid);
            removeRequestUid(requestUid);
            onCompleteRequest(tag, succeed, data);
        }

        @Override
        public ManagedObjectContext getManagedObjectContext() {
            return PromobiServiceHelperFacade.this.getManagedObjectContext();
        }
    };

    /**
     * Perform service helper request.
     *
     * @param tag the tag
     * @return the request uid, or null if the request could not be performed
     */
    public abstract String performServiceHelperRequest(final String tag);
    /**
     * On complete request (old associated requestUid is released at this time).
     *
     * @param tag the tag
     * @param succeed the succeed
     * @param data the data
     */
    public abstract void onCompleteRequest(final String tag,
                                           final boolean succeed,
                                           final Object data);
    /**
     * If your request has failed, retry request by default. if you want to handle
     * your own logic, simply override this method and don't call
     * <code> super.onResumeRequestDidFailed()</code> line.
     *
     * @param tag the tag
     */
    public void onResumeRequestDidFailed(final String tag) {
        // Default behavior is just to retry the request
        this.startRequest(tag);
    }
    /**
     * Called when a resumed request had already completed successfully.
     *
     * @param tag the tag
     */
    public abstract void onResumeRequestDidSucceed(final String tag);

    /**
     * Gets the managed object context to associate to your facade
     *
     * @return the managed object context
     */
    public abstract ManagedObjectContext getManagedObjectContext();

    /**
     * Start method simply calls {@link PromobiServiceHelperFacade#startOrResumeRequests(String...)} method.
     *
     * @param tags the tags
     */
    public void start(final String... tags) {
        // Behaves the same as resume: a tracked tag is resumed, and an untracked one is sent.
        this.startOrResumeRequests(tags);
    }

    /**
     * Resume method simply calls <code>startOrResumeRequests()</code> method.
     *
     * @param tags the tags
     */
    public void resume(final String... tags) {
        this.startOrResumeRequests(tags);
    }

    /**
     * Pause method. Use in your activity/fragment onPause() method.
     */
    public void pause() {
        // The uid map is kept, so results finished while paused are picked up by the next start or
        // resume.
        PromobiServiceHelper.getInstance().removeObserver( this.observer );
    }

    private final void addRequestUid(final String requestUid, final String tag) {
        // Both must be non-null, so a null tag fails here once a uid comes back for it.
        if (requestUid == null || tag == null) {
            throw new IllegalArgumentException("Invalid requestUid or tag");
        }
        this.requestUidToTag.put(requestUid, tag);
        PromobiServiceHelper.getInstance().addObserver(this.observer, requestUid);
    }

    private final void removeRequestUid(final String requestUid) {
        this.requestUidToTag.remove(requestUid);
    }

    private final Map<String, String> getRequestUidToTag() {
        return this.requestUidToTag;
    }

    private final void startRequest(final String tag) {
        final String retryRequestUid = this.performServiceHelperRequest( tag );
        // When no uid is returned, the error is logged and nothing is tracked. The next start or
        // resume then sends the request again.
        if (retryRequestUid != null) {
            this.addRequestUid( retryRequestUid, tag );
        } else {
            Log.e(PromobiServiceHelperFacade.class.getName(), "Failed to perform remote request for tag " + tag);
        }
    }

    private final void startOrResumeRequests(final String... tags) {
        // The snapshot is taken once for the whole call. Uids added by an earlier tag in the same
        // call are not seen by later tags: start("a", "A") sends two requests. Uids removed
        // earlier in the call still match: start("a", "a") on a finished request reports it twice.
        final Map<String, String> cloneRequestUidToTag = new HashMap<String, String>(this.requestUidToTag);
        for (final String tag : tags) {
            boolean tagNotFound = true;
            for (final Map.Entry<String, String> entry : cloneRequestUidToTag.entrySet()) {
                // A null tag never matches here, so it always goes to startRequest.
                if (entry.getValue().equalsIgnoreCase(tag)) {
                    tagNotFound = false;
                    final String requestUid = entry.getKey();
                    // Try to resume pending request
                    if (PromobiServiceHelper.getInstance().isRequestPending(requestUid)) {
                        // Reattach observer to the request uid
                        PromobiServiceHelper.getInstance().addObserver(this.observer, requestUid);
                    } else {
                        // Remove now useless request uid
                        this.removeRequestUid(requestUid);
                        // Look if the latest request failed or not
                        if (PromobiServiceHelper.getInstance().isRequestFailed(requestUid)) {
                            // The stale uid is already removed, so the default retry tracks only
                            // the new uid.
                            this.onResumeRequestDidFailed(tag);
                        } else {
                            this.onResumeRequestDidSucceed(tag);
                        }
                    }
                    // Only the first uid found for the tag is settled.
                    break;
                }
            }
            // No tracked uid for this tag, so a fresh request is sent.
            if (tagNotFound) {
                this.startRequest(tag);
            }
        }
    }
}
