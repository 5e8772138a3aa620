/*
 * Keeps the news list shown to the app and refills it from the SQLite store, either directly in
 * localFetch or after a background fetch in remoteList. remoteList runs the network fetch and the
 * store query on a new thread, then posts to the main looper to swap the list contents, record
 * whether the request waits for connectivity and notify the handler and block. The connectivity
 * receiver reads that flag to resend the request once a network returns.
 */
package com.selvara.newskit.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.arraycontrollers.ArrayControllerCompletionBlock;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.modelwebclient.remote.objectcontrollers.RemoteUpdateHandler;
import com.selvara.newskit.internal.db.NewsKitDatabaseHelper;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.remote.NewsClient;

import org.json.JSONException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The news feed: one live list of the stored entries, newest first, that remoteList() and
 * localFetch() refill in place. Its handler and completion block are called on the main thread.
 */
public class NewsFeedArrayController{
	/**
	 * getArrangedObjects hands out this same object, so holders see every refill without asking
	 * again.
	 */
	private final List<NewsEntry> arrangedObjects = new ArrayList<NewsEntry>();
	private final NewsKitDatabaseHelper databaseHelper;
	private final NewsClient client;
	private final Handler mainHandler;
	private RemoteUpdateHandler updateHandler = null;
	private ArrayControllerCompletionBlock listCompletionBlock = null;
	/**
	 * When false, a failed request is never held back for a reconnection.
	 */
	private boolean delayListRequestsOnConnectionError = false;
	/**
	 * Set when a list request failed for want of a connection and waits for it to come back.
	 */
	private boolean listRequestDelayed = false;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// The extra is true when connectivity was lost; any other broadcast, with the extra
			// false or absent, means a network is available.
			if(listRequestDelayed && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)){
				remoteList();
			}
		}
	};

	public NewsFeedArrayController(NewsKitDatabaseHelper databaseHelper, Context context){
		this.databaseHelper = databaseHelper;
		// The client shares this controller's database helper, so fetched entries land in the
		// store queried below.
		this.client = new NewsClient(databaseHelper);
		// Results are posted to the main looper, where the list and flags are changed.
		this.mainHandler = new Handler(context.getMainLooper());
	}

	public void setDelayListRequestsOnConnectionError(boolean delayListRequestsOnConnectionError){
		this.delayListRequestsOnConnectionError = delayListRequestsOnConnectionError;
	}

	public void setUpdateHandler(RemoteUpdateHandler updateHandler){
		this.updateHandler = updateHandler;
	}

	public void setListCompletionBlock(ArrayControllerCompletionBlock listCompletionBlock){
		this.listCompletionBlock = listCompletionBlock;
	}

	public List<NewsEntry> getArrangedObjects(){
		return arrangedObjects;
	}

	/**
	 * The same receiver every time; registered for connectivity changes, it sends again a list
	 * request held back for want of a connection.
	 */
	public BroadcastReceiver getConnectivityReceiver(){
		return connectivityReceiver;
	}

	/**
	 * Fetches the entries from the news service on a thread of its own, stores them and refills the
	 * list from the store. On failure the list keeps its entries.
	 */
	public void remoteList(){
		// Cleared before the request starts, so connectivity broadcasts during the request cannot
		// start a second one; the outcome sets it again.
		listRequestDelayed = false;
		if(updateHandler != null){
			updateHandler.willBeginUpdate();
		}
		new Thread(new Runnable(){
			public void run(){
				List<NewsEntry> entries = null;
				RippleError error = null;
				boolean connectionError = false;
				try{
					client.listEntries();
					// Reads the whole store, so entries stored earlier and absent from this answer
					// stay in the list.
					entries = queryEntries();
				}catch(HttpFetcherException e){
					error = new RippleError(e);
					// Only a failure with no server answer counts as a connection error: no
					// network gives true, while a 500 answer carries a response and gives false.
					connectionError = e.getResponse() == null;
				}catch(IOException | JSONException | SQLException e){
					error = new RippleError(e);
				}
				if(error != null){
					Log.w(NewsFeedArrayController.class.getName(), "cannot list the news: " + error.getCause());
				}
				final List<NewsEntry> results = entries;
				final RippleError listError = error;
				// Example: no network with the delay option on gives true, so the receiver resends
				// once connectivity returns.
				final boolean delay = connectionError && delayListRequestsOnConnectionError;
				mainHandler.post(new Runnable(){
					public void run(){
						// Null only on failure, and then the list keeps its entries.
						if(results != null){
							arrangedObjects.clear();
							arrangedObjects.addAll(results);
						}
						// Set on the main thread, where the connectivity receiver reads it.
						listRequestDelayed = delay;
						if(updateHandler != null){
							updateHandler.didEndUpdate();
						}
						if(listCompletionBlock != null){
							// Gets either the new list with a null error or null results with the
							// error.
							listCompletionBlock.onComplete(results, listError);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Refills the list from the store at once.
	 */
	public void localFetch(){
		try{
			// The query runs before clear, so a failed read leaves the list unchanged; it blocks
			// the calling thread.
			List<NewsEntry> entries = queryEntries();
			arrangedObjects.clear();
			arrangedObjects.addAll(entries);
		}catch(SQLException e){
			Log.e(getClass().getName(), "cannot read the stored news: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Drops the handler, the completion block and any held-back request.
	 */
	public void destroy(){
		updateHandler = null;
		listCompletionBlock = null;
		// A request already running still posts its result and refills the list, but tells no one.
		listRequestDelayed = false;
	}

	private List<NewsEntry> queryEntries() throws SQLException{
		// false sorts newest first; SQLite places null dates last in descending order.
		return databaseHelper.getEntryDao().queryBuilder().orderBy(NewsEntry.PUBLISHED_DATE_FIELD, false).query();
	}
}
