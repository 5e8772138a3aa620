/*
 * Turns each push message into a notification that opens an app-chosen activity, with the app
 * supplying icon, title and target. Every message reuses one notification id, so a new message
 * replaces the one shown.
 */
package com.selvara.newskit.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the news service's push messages as notifications. The app gives their icon, title and the
 * activity they open, which finds the extra EXTRA_NEWSKIT in its intent.
 */
public abstract class BaseNewsPushHandler{
	/**
	 * The key the opened activity checks to learn it was started from a news notification.
	 */
	private static final String EXTRA_NEWSKIT = "com.selvara.newskit.push.NewsPushHandler.NewsKit";
	/**
	 * A fixed id means a new message updates the shown notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	public abstract int getNotificationIconResource(Context context, Intent intent);

	public abstract String getNotificationTitle(Context context, Intent intent);

	public abstract Class<?> getNotificationActivityToStart(Context context, Intent intent);

	/**
	 * Posts the notification of a push message; its text is the message's "message" field. A
	 * running instance of the activity gets the intent in onNewIntent.
	 */
	public void onMessage(Context context, Intent intent){
		// The subclass chooses the activity for each message.
		Intent activityIntent = new Intent(context, getNotificationActivityToStart(context, intent));
		activityIntent.putExtra(EXTRA_NEWSKIT, true);
		// NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP with
		// SINGLE_TOP brings back an existing instance instead of stacking a new one.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(getNotificationIconResource(context, intent));
		builder.setContentTitle(getNotificationTitle(context, intent));
		// Shows no text when the message carries no "message" extra.
		builder.setContentText(intent.getStringExtra("message"));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its extras
		// on each message.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Tapping the notification dismisses it.
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.getNotification());
	}
}
