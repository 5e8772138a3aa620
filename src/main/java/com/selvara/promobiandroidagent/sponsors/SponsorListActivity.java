/*
 * Shows the sponsors of one zone as a list that is fetched through the service helper facade under
 * one fixed action tag. onCreate builds the data context, reads the zone id from the intent, binds
 * an adapter to the shared sponsors list, then starts the request while the progress bar is shown.
 * The completion handler copies the result into that list and shows either the list, a no-data
 * text or a download-failed text. onResume and onPause forward to both the facade and the adapter.
 * Tapping a row reports a PRINT interaction and opens the details screen for that sponsor's
 * identifier.
 */
package com.selvara.promobiandroidagent.sponsors;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.models.Sponsor;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.promobiandroidagent.service.facade.PromobiServiceHelperFacade;
import com.selvara.promobiandroidagent.sponsors.internal.SponsorListAdapter;
import com.selvara.promobiandroidagent.sponsors.internal.SponsorsManager;
import com.selvara.supportlibrary.support.sherlock.BaseListActivity;

import java.util.ArrayList;
import java.util.List;

public final class SponsorListActivity extends BaseListActivity {

	public static final String EXTRA_ZONE_ID = "com.selvara.promobiandroidagent.sponsor.SponsorListActivity.zoneId";

	/**
	 * Built from the class name alone, not from zoneId, so every completion of this activity's
	 * listing request is matched by this one constant.
	 */
	private final static String LIST_SPONSOR_ACTION_TAG = SponsorListActivity.class.getName() + ".LIST_SPONSOR_ACTION_TAG";

	/**
	 * The adapter is given this same list instance in onCreate, so new results are copied in with
	 * clear and addAll instead of replacing the field.
	 */
	private final List<Sponsor> sponsors = new ArrayList<Sponsor>();
	
	private String zoneId = null;

	private ProgressBar progressBar = null;
	private TextView emptyTextView = null;

	private ManagedObjectContext moc = null;
	private final PromobiServiceHelperFacade apiService = new PromobiServiceHelperFacade() {

		@Override
		public ManagedObjectContext getManagedObjectContext() {
			return SponsorListActivity.this.moc;
		}

		@Override
		public String performServiceHelperRequest(final String actionTag) {
			String requestIdentifier = null;

			// Without a zone id no listing request is sent and null is returned as the request
			// identifier.
			if (zoneId != null) {
				requestIdentifier = PromobiServiceHelper.getInstance().listSponsors(zoneId);
			}

			return requestIdentifier;
		}

		@Override
		public void onCompleteRequest(final String requestTag, final boolean succeed, final Object response) {
			// Completions carrying any other tag are ignored, and the progress bar stays as it is.
			if (requestTag.equalsIgnoreCase(LIST_SPONSOR_ACTION_TAG)) {
				progressBar.setVisibility(View.GONE);

				// A success with a null response takes the failure branch, so the previous list
				// contents stay visible under the failure text.
				if (succeed && (response != null)) {
					// Update sponsors
					sponsors.clear();
					sponsors.addAll((List<Sponsor>) response);

					((SponsorListAdapter) getListAdapter()).notifyDataSetChanged();

					// Adapt layout
					if (sponsors.size() == 0) {
						// An empty result shows the no-data text instead of a blank list.
						emptyTextView.setText(getString(R.string.sponsor_list_no_data));
						emptyTextView.setVisibility(View.VISIBLE);
					} else {
						emptyTextView.setVisibility(View.GONE);
					}
				} else {
					emptyTextView.setText(getString(R.string.sponsor_list_failed_to_download));
					emptyTextView.setVisibility(View.VISIBLE);
				}
			}
		}

		// Starting again with the same tag refreshes the list each time a resumed request reports
		// success.
		@Override
		public void onResumeRequestDidSucceed(final String requestTag) {
			// Restart the loading process
			this.start(requestTag);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.promobi_sponsor_list_screen);

		// Instantiate the complete dataModel context
		final DataModel dataModel = DataModelManager.getInstance().getDataModel("promobi", getApplicationContext());
		this.moc = new ManagedObjectContext(getApplicationContext(), dataModel);
		
		// Get the zoneId if present
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				zoneId = (String) getIntent().getExtras().get(EXTRA_ZONE_ID);
			}
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		emptyTextView = (TextView) findViewById(android.R.id.empty);

		// The completion handler casts getListAdapter() to SponsorListAdapter, so the adapter is
		// set before the request is started.
		setListAdapter(new SponsorListAdapter(this, this.sponsors));

		// Schedule on ui thread: refresh of the content
		apiService.start(LIST_SPONSOR_ACTION_TAG);

		// Hides the empty text view
		emptyTextView.setVisibility(View.GONE);

		// Shows the progress bar
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		apiService.resume(LIST_SPONSOR_ACTION_TAG);
		((SponsorListAdapter) this.getListAdapter()).onResume();
	}

	@Override
	protected void onPause() {
		// Pausing runs the facade and the adapter before super.onPause, the reverse of the order
		// used in onResume.
		apiService.pause();
		((SponsorListAdapter) this.getListAdapter()).onPause();
		super.onPause();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		// Get the selected sponsor
		final Sponsor selectedSponsor = (Sponsor) getListAdapter().getItem(position);
		// A null item is neither reported nor opened.
		if (selectedSponsor != null) {

			Log.d(getClass().getName(), "Did select item at index: " + position + ", Sponsor: " + selectedSponsor.toString());

			// Notify the selected sponsor
			reportSponsorPrint(selectedSponsor);

			final Intent intent = new Intent(this, SponsorDetailsActivity.class);
			intent.putExtra(SponsorDetailsActivity.EXTRA_SPONSOR_ID, selectedSponsor.getIdentifier());
			startActivity(intent);
		}
	}

	/**
	 * Sends a PRINT interaction for the sponsor's identifier; onListItemClick calls it before
	 * starting the details screen.
	 */
	private void reportSponsorPrint(final Sponsor selectedSponsor) {
		SponsorsManager.reportSponsorInteraction(selectedSponsor.getIdentifier(), ReportTypeEnum.PRINT);
	}
}
