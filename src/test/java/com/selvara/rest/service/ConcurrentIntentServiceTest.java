/*
 * Checks that ConcurrentIntentService handles intents at the same time and stops itself only when
 * all of them are done. TwoIntentsService records each intent's thread in workers and holds
 * "first" on the firstMayEnd latch. The test waits for "second" to finish, checks that the service
 * has not stopped, then releases "first" and checks the stop id.
 */
package com.selvara.rest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Intents handled side by side: the service stops when the last of them is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ConcurrentIntentServiceTest {
    /**
     * Static because Robolectric builds the service, so the test cannot hand it fields. The latch
     * opens once and stays open.
     */
    private static final CountDownLatch firstMayEnd = new CountDownLatch(1);
    /**
     * Filled by worker threads and polled by the test thread, so every access is synchronized on
     * the map.
     */
    private static final Map<String, Thread> workers = new HashMap<String, Thread>();

    /** Handles "first" until the test lets it end, and "second" at once. */
    public static class TwoIntentsService extends ConcurrentIntentService {
        public TwoIntentsService() {
            super("TwoIntentsService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            synchronized (workers) {
                workers.put(intent.getAction(), Thread.currentThread());
            }
            if ("first".equals(intent.getAction())) {
                try {
                    firstMayEnd.await();
                } catch (InterruptedException e) {
                    // Rethrown unchecked because onHandleIntent declares no checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Polls every 10 ms because onStartCommand returns before a worker has run and recorded its
     * thread.
     */
    private static Thread worker(String action) throws InterruptedException {
        while (true) {
            synchronized (workers) {
                if (workers.containsKey(action)) {
                    return workers.get(action);
                }
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void theServiceStopsOnlyOnceTheEarlierIntentIsDoneToo() throws Exception {
        TwoIntentsService service = Robolectric.setupService(TwoIntentsService.class);
        service.onStartCommand(new Intent("first"), 0, 1);
        service.onStartCommand(new Intent("second"), 0, 2);
        // Getting past this join shows the intents ran at the same time: "second" started and
        // ended while "first" was still blocked on the latch.
        worker("second").join();
        // "first", with start id 1, is still running, so finishing "second" alone must not stop
        // the service.
        assertFalse(shadowOf(service).isStoppedBySelf());
        firstMayEnd.countDown();
        worker("first").join();
        // 2 is the latest start id. stopSelf(int) stops a service only when given its most recent
        // start id, so stopping with 1 would leave it running.
        assertEquals(2, shadowOf(service).getStopSelfId());
    }
}
