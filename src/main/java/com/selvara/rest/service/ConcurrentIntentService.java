package com.selvara.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.selvara.logutils.Log;

public abstract class ConcurrentIntentService extends Service {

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
        // A restart under START_STICKY delivers a null intent, and no worker thread is created for
        // it.
        if (intent != null) {
            // Each intent gets its own worker thread, so intents are handled concurrently.
            final ConcurrentIntentServiceThread thread = new ConcurrentIntentServiceThread("ConcurrentIntentServiceThread");
            thread.start();
            thread.waitUntilReady();

            thread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onHandleIntent(intent);
                    // Stops the service only if startId is the latest start request, so later
                    // intents keep it running.
                    stopSelf(startId);
                    // Ends the looper so each worker thread exits after its single intent.
                    thread.quit();
                }
            });

        }
        return Service.START_STICKY;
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
