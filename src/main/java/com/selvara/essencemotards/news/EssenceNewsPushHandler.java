/*
 * Tells the news push library which icon, title string and activity to use for a news
 * notification, returning the same fixed values for every incoming intent.
 */
package com.selvara.essencemotards.news;

import android.content.Context;
import android.content.Intent;

import com.selvara.essencemotards.R;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.newskit.push.BaseNewsPushHandler;

public final class EssenceNewsPushHandler extends BaseNewsPushHandler {

	@Override
	public final int getNotificationIconResource(Context context, android.content.Intent intent) {
		return R.drawable.actionbar_icon_37x35;
	}

	@Override
	public final String getNotificationTitle(Context context, android.content.Intent intent) {
		return context.getString(R.string.news_notification_title);
	}

	@Override
	public final Class<?> getNotificationActivityToStart(Context context, Intent intent) {
		// Tapping the notification opens the main gas price screen rather than a news screen.
		return GasPriceActivity.class;
	}
}
