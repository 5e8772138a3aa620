/*
 * Sends a fire-and-forget HTTP GET to a fixed stats URL each time ping is called: the request
 * object is built on the calling thread, and an AsyncTask worker sends it, so the caller never
 * waits on the network.
 */
package com.selvara.essencemotards.commons.stats;

import android.os.AsyncTask;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.logutils.Log;

import org.apache.http.client.methods.HttpGet;

public final class MediametrieController {
    private static final String MEDIAMETRIE_URL = "http://stats.example/static/mediametrie/start.txt";
    
    public static final void ping() {
        final HttpGet get = new HttpGet(MEDIAMETRIE_URL);
        
        Log.d(MediametrieController.class.getName(), "Mediametrie ping at url: " + MEDIAMETRIE_URL);
        
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A fetch failure is only logged. Nothing is retried or reported back to the
                    // caller, and the task's result is always null.
                    HttpFetcherFactory.getInstance().getHttpFetcher().sendRequest(get);
                    Log.d(MediametrieController.class.getName(), "Mediametrie ping succeed");
                } catch (HttpFetcherException e) {
                    Log.e(MediametrieController.class.getName(), "Mediametrie ping failed " + e.getLocalizedMessage());
                }
                return null;
            }
        }.execute();
    }
}
