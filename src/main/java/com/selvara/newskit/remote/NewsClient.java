/*
 * Builds URLs for the news service and runs its three calls. listEntries blocks and throws to its
 * caller; markEntryAsRead and registerDevice send on a new thread and only log failures. Every
 * request takes a fresh fetcher from HttpFetcherFactory, and stored entries go through the
 * database helper passed in.
 */
package com.selvara.newskit.remote;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.selvara.environment.Environment;
import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.httpfetcher.RequestParams;
import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.arraycontrollers.ArrayControllerCompletionBlock;
import com.selvara.newskit.NewsKitEntryPoint;
import com.selvara.newskit.internal.db.NewsKitDatabaseHelper;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.mappers.NewsKitMapperWorkersEntryPoint;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Talks to the news service at the Environment property newskit.hostname, under
 * /apps/{bundle id}/: lists the entries, marks one read, registers the device for push.
 */
public class NewsClient{
	public enum PushMode{GCM};

	/**
	 * How the news service reaches the device; null: no push.
	 */
	public static PushMode pushMode = null;

	private static final String HOSTNAME_PROPERTY = "newskit.hostname";

	private final NewsKitDatabaseHelper databaseHelper;

	public NewsClient(NewsKitDatabaseHelper databaseHelper){
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Fetches the entries and stores them, keeping the read marks already stored. Blocks: call it
	 * off the main thread.
	 */
	public void listEntries() throws HttpFetcherException, IOException, JSONException, SQLException{
		// sendRequest throws on any non-2xx status, so the body is parsed only after success.
		HttpResponse response = HttpFetcherFactory.getInstance().getHttpFetcher().sendRequest(new HttpGet(url("entries")));
		// UTF-8 applies only when the response declares no charset of its own.
		JSONArray array = new JSONArray(EntityUtils.toString(response.getEntity(), "UTF-8"));
		Dao<NewsEntry, String> dao = databaseHelper.getEntryDao();
		// Each entry is written on its own: a failure partway leaves the earlier ones stored and
		// throws out. Entries missing from the answer are never deleted.
		for(int i = 0; i < array.length(); i++){
			NewsEntry entry = NewsKitMapperWorkersEntryPoint.getInstance().getEntryMapper().map(array.getJSONObject(i));
			NewsEntry stored = dao.queryForId(entry.getIdentifier());
			if(stored != null){
				// A mapped entry always starts unread, so a stored true mark would be lost without
				// this copy.
				entry.setRead(stored.isRead());
			}
			// Inserts a new identifier or overwrites the row with the same one.
			dao.createOrUpdate(entry);
		}
	}

	/**
	 * Stores the entry as read at once, then tells the news service; the completion block is unused.
	 */
	public void markEntryAsRead(NewsEntry entry, ArrayControllerCompletionBlock completionBlock){
		// The object shows read even when storing it fails.
		entry.setRead(true);
		try{
			// Matches the row by identifier; with no such row nothing changes.
			databaseHelper.getEntryDao().update(entry);
		}catch(SQLException e){
			Log.e(getClass().getName(), "cannot store the read mark: " + e.getLocalizedMessage());
		}
		// Encoding keeps an identifier intact as one path segment: "a/b" becomes "a%2Fb".
		send(new HttpPost(url("entries/" + Uri.encode(entry.getIdentifier()) + "/read")));
	}

	/**
	 * Sends the device's push registration id to the news service.
	 */
	public void registerDevice(String registrationId){
		HttpPost post = new HttpPost(url("devices"));
		RequestParams params = new RequestParams();
		// The body is the form "registration_id=" followed by the encoded id.
		params.put("registration_id", registrationId);
		post.setEntity(params.getEntity());
		send(post);
	}

	private void send(final HttpUriRequest request){
		new Thread(new Runnable(){
			public void run(){
				try{
					// Only HttpFetcherException is caught and logged; the caller gets no result.
					HttpFetcherFactory.getInstance().getHttpFetcher().sendRequest(request);
				}catch(HttpFetcherException e){
					Log.w(NewsClient.class.getName(), e.getLocalizedMessage());
				}
			}
		}).start();
	}

	private static String url(String path){
		// The property value is used as given, with no separator added before "/apps/": for a
		// bundle id "app one" and path "entries", the tail is "/apps/app%20one/entries".
		return Environment.getInstance().valueForProperty(HOSTNAME_PROPERTY) + "/apps/"
				+ Uri.encode(NewsKitEntryPoint.getInstance().getBundleId()) + "/" + path;
	}
}
