/*
 * Shows one news entry, read from the local news database by an ID passed in the launching intent.
 * onCreate loads the entry, marks it read, and fills the icon, title, date and a web view. The web
 * view gets a small HTML page built around the entry's content. The remote icon and the stats
 * controller follow the activity lifecycle, and Up navigation returns to the gas price screen.
 */
package com.selvara.essencemotards.news;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.Dao;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.commons.stats.StatsController;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.logutils.Log;
import com.selvara.newskit.NewsKitEntryPoint;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.remote.NewsClient;
import com.selvara.remoteimageview.RemoteImageLayout;
import com.selvara.supportlibrary.support.sherlock.BaseActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class NewsDetailsActivity extends BaseActivity {

	/**
	 * The value stored under this key is cast to a String and used as the database ID of the
	 * entry.
	 */
	public static final String EXTRA_SELECTED_ENTRY_ID = "com.selvara.essencemotards.news.NewsDetailsActivity.extra.entryID";

	private final StatsController statsController = new StatsController();
	private NewsEntry entry = null;
	private NewsClient newsClient = null;
	private RemoteImageLayout icon = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newskit_details_screen);
		getSupportActionBar().setTitle(R.string.news_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// If the extra is absent or the query throws, entry stays null and the screen closes.
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			String entryId = (String) getIntent().getExtras().get(EXTRA_SELECTED_ENTRY_ID);
			try {
				// The entry DAO is keyed by String, which matches the ID read from the extra.
				Dao<NewsEntry, String> dao = NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper().getEntryDao();
				entry = dao.queryForId(entryId);
			} catch (SQLException e) {
				Log.e(getClass().getName(), "exception while getting entry for details : " + e.getLocalizedMessage());
			}
		}
		if (entry == null) {
			finish();
			return;
		}

		newsClient = new NewsClient(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper());
		// Marks the entry read as soon as its details are shown, which is what clears the unread
		// mark in the list adapter.
		newsClient.markEntryAsRead(entry, null);

		icon = (RemoteImageLayout) findViewById(R.id.newskit_entry_cell_icon);
		// The launcher icon is shown first and stays if the entry has no icon URL or the URL is
		// malformed.
		icon.getImageView().setImageResource(R.drawable.ic_launcher);
		if (entry.getIconURL() != null) {
			try {
				icon.setUrl(new URL(entry.getIconURL()));
			} catch (MalformedURLException e) {
				Log.e(getClass().getName(), "exception while building image url : " + e.getLocalizedMessage());
			}
		}

		Typeface robotoBold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");

		TextView title = (TextView) findViewById(R.id.news_title);
		title.setTypeface(robotoBold);
		title.setText(entry.getEntryTitle());

		TextView date = (TextView) findViewById(R.id.news_date);
		date.setTypeface(robotoBold);
		// A null published date leaves the Date at the current time, so the screen shows now
		// instead of failing.
		Long timeInMillis = entry.getPublishedDate();
		Date simpleDate = new Date();
		if (timeInMillis != null) {
			simpleDate.setTime(timeInMillis);
		}
		// The pattern gives a two-digit day, a short month name in the default locale, the year,
		// and a 24-hour time.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM y - HH:mm", Locale.getDefault());
		date.setText(format.format(simpleDate));

		WebView webview = (WebView) findViewById(R.id.news_newskit_details_webview);
		StringBuilder head = new StringBuilder("<head>");
		// The viewport fixes the page width at 300 and turns off user zoom.
		head.append("<meta name = 'viewport' content = 'user-scalable = no, width = 300'>");
		head.append("<style type='text/css'>");
		head.append(" @font-face { font-family: 'Roboto-Regular'; src: url('Roboto-Regular.ttf'); }");
		head.append(" body { background-color:white; font-family:Roboto-Regular; font-size:17px; font-weight:normal; margin: 0; padding: 0 }");
		head.append(" a { font-weight:bold;}");
		head.append("</style>");
		head.append("</head>");
		StringBuilder template = new StringBuilder("<html>");
		template.append(head.toString());
		// The entry content is placed inside the body as it is, with no escaping.
		template.append(String.format("<body> %s </body>", entry.getContent()));
		template.append("</html>");

		// The MIME type is text/html only when the content type is exactly "html"; otherwise null
		// is passed to the web view.
		String mimetype = null;
		if ("html".equals(entry.getContentType())) {
			mimetype = "text/html";
		}

		// The whole page is percent-encoded because loadData reads non-base64 data as URL-encoded,
		// so characters such as '#' or '%' would otherwise break it.
		String encodedContent = Uri.encode(template.toString());
		webview.loadData(encodedContent, mimetype, "UTF-8");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume to the remote image view, which is paired with the pause forwarding
		// below.
		icon.onResume();
	}

	@Override
	protected void onPause() {
		icon.onPause();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stats tracking runs between onStart and onStop, so only the visible period is counted.
		statsController.onStart(this);
	}

	@Override
	protected void onStop() {
		statsController.onStop(this);
		super.onStop();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				Intent upIntent = new Intent(this, GasPriceActivity.class);
				// CLEAR_TOP brings back an existing gas price screen and clears what sits above
				// it, and this activity is then finished.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				finish();
				done = true;
				break;
		}
		// False for any other item, so it falls through to the default handling.
		return done;
	}
}
