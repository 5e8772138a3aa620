package com.selvara.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.selvara.logutils.Log;

public abstract class ConcurrentIntentService extends Service {
    /**
     * The intents being handled and the latest start ID, both guarded by this service.
     */
    private int runningIntents = 0;
    private int lastStartId = 0;

    /**
     * Creates an ConcurrentIntentService.  Invoked by your subclass's constructor.
     *
     * @param name Not used.
     */
    public ConcurrentIntentService(String name) {
        super();
    }

    /**
     * Unimplemented, override if needed.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.v(getClass().getName(), ">> onStartCommand: " + startId);
        synchronized (this) {
            runningIntents++;
            lastStartId = startId;
        }
        // A restart under START_STICKY delivers a null intent, and no worker thread is created for
        // it: it is done at once.
        if (intent != null) {
            // Each intent gets its own worker thread, so intents are handled concurrently.
            final ConcurrentIntentServiceThread thread = new ConcurrentIntentServiceThread("ConcurrentIntentServiceThread");
            thread.start();
            thread.waitUntilReady();

            thread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onHandleIntent(intent);
                    intentDone();
                    // Ends the looper so each worker thread exits after its single intent.
                    thread.quit();
                }
            });

        } else {
            intentDone();
        }
        return Service.START_STICKY;
    }

    /**
     * Stops the service once no intent is being handled, with the latest start ID, so a start
     * that came since keeps it running.
     */
    private synchronized void intentDone() {
        if (--runningIntents == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(getClass().getName(), ">> onDestroy");
        super.onDestroy();
    }

    /**
     * This method is invoked on a worker thread with a request to process.
     * Every Intent is processed on its own worker thread, so several Intents
     * may be processed at the same time.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    protected abstract void onHandleIntent(Intent intent);

    class ConcurrentIntentServiceThread extends HandlerThread {

        private Handler handler;

        public ConcurrentIntentServiceThread(String name) {
            super(name);
            handler = null;
        }

        /**
         * Blocks until the looper exists. Call it only after start(), since getLooper() returns
         * null while the thread isn't alive.
         */
        public void waitUntilReady() {
            handler = new Handler(getLooper());
        }

        public Handler getHandler() {
            return handler;
        }
    }

}
