package com.selvara.promobiandroidagent.sponsors;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.models.Sponsor;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;
import com.selvara.promobiandroidagent.service.contracts.ReportTypeEnum;
import com.selvara.promobiandroidagent.service.facade.PromobiServiceHelperFacade;
import com.selvara.promobiandroidagent.sponsors.internal.SponsorAbilitiesController;
import com.selvara.promobiandroidagent.sponsors.internal.SponsorsManager;
import com.selvara.promobiandroidagent.utils.markdown.views.MarkdownView;
import com.selvara.remoteimageview.RemoteImageListener;
import com.selvara.remoteimageview.RemoteImageView;
import com.selvara.supportlibrary.support.sherlock.BaseActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Shows one sponsor identified by EXTRA_SPONSOR_ID. A copy already in the local context is drawn
 * at once, then a read request refreshes it.
 */
public final class SponsorDetailsActivity extends BaseActivity {

	/**
	 * The value must be a String, because onCreate casts it. If the extra is absent, sponsorId
	 * stays null and no request is sent.
	 */
	public static final String EXTRA_SPONSOR_ID = "com.selvara.promobiandroidagent.sponsor.SponsorDetailsActivity.sponsorId";

	// This activity might be started multiple times with different sponsor ids.
	// Thus the ACTION_TAG must be defined dynamically using the sponsor being
	// requested
	// (We must identify requests results using the ACTION_TAG)
	private final static String READ_SPONSOR_ACTION_TAG = "SponsorDetailsActivity.READ_SPONSOR_ACTION_TAG";

	/**
	 * A null sponsor means nothing is loaded yet, and buildLayout then shows the loading layout.
	 */
	private Sponsor sponsor = null;
	private String sponsorId = null;

	// UI Components
	// FIXME: Construire l'interface de telle sorte à ce qu'il n'y ait qu'un
	// composant operationnel à la fois
	// e.g. remplacer les ImageView/TextView/LinearLayout par autant de
	// RelativeLayout qui viendront s'afficher/masquer selon le besoin

	/** Loading display container. */
	private ViewGroup sponsorLoadingLayout = null;
	/** Connexion failure display. */
	private ViewGroup sponsorErrorLayout = null;
	/** Description display. */
	private ViewGroup sponsorInfosLayout = null;
	/** Sponsor - header image view */
	private RemoteImageView sponsorHeaderImageView = null;
	/** Sponsor - name text view */
	private TextView sponsorNameTextView = null;
	/** Sponsor - type text view */
	private TextView sponsorTypeTextView = null;
	/** Sponsor - city text view */
	private TextView sponsorCityTextView = null;
	/** Sponsor - phone text view */
	private Button sponsorPhoneButton = null;
	/** Sponsor - offer description markdown view */
	private MarkdownView offerDescriptionView = null;
	/** The container in which we can display the offer description. */
	private ViewGroup offerDescriptionViewContainer = null;
	/** Sponsor - description markdown view */
	private MarkdownView descriptionView = null;
	/** The container in which we can display the description. */
	private ViewGroup descriptionViewContainer = null;
	/** Sponsor - page button */
	private Button sponsorPageButton = null;
	/** Sponsor - address markdown view */
	private MarkdownView addressView = null;
	/** Sponsor - route button */
	private Button sponsorRouteButton = null;
	/** The container in which we can display the address. */
	private ViewGroup addressViewContainer = null;

	// Data storage and services
	private ManagedObjectContext moc = null;
	/**
	 * Every request is tagged with getReadSponsorActionTag(), so results are matched to this
	 * sponsor id.
	 */
	private final PromobiServiceHelperFacade apiService = new PromobiServiceHelperFacade() {

		@Override
		public ManagedObjectContext getManagedObjectContext() {
			return SponsorDetailsActivity.this.moc;
		}

		@Override
		public String performServiceHelperRequest(final String actionTag) {
			String requestIdentifier = null;
			// Without a sponsor id, no request is issued and null is returned.
			if (sponsorId != null) {
				requestIdentifier = PromobiServiceHelper.getInstance().readSponsor(sponsorId);
			}

			return requestIdentifier;
		}

		@Override
		public void onCompleteRequest(final String requestTag, final boolean succeed, final Object response) {
			// The tag includes the sponsor id, so results for another instance showing a different
			// sponsor are ignored here.
			if (requestTag.equalsIgnoreCase(getReadSponsorActionTag())) {
				// Only the first element of the response list is used. An empty list would throw
				// IndexOutOfBoundsException.
				if (succeed && (response != null)) {

					// Update sponsor
					//
					// Hides error message if exists
					sponsorErrorLayout.setVisibility(View.GONE);

					// Extract sponsor
					sponsor = ((List<? extends Sponsor>) response).get(0);

					// Actualize layout
					buildLayout();

				} else {

					// Request failed, notify business if sponsor does not yet
					// exists
					if (sponsor == null) {
						// The error layout replaces the content only when nothing was ever shown.
						// With a cached sponsor, the old data stays and only the toast appears.
						sponsorErrorLayout.setVisibility(View.VISIBLE);
						sponsorInfosLayout.setVisibility(View.GONE);
						sponsorLoadingLayout.setVisibility(View.GONE);
					}

					Toast.makeText(SponsorDetailsActivity.this, "Impossible de mettre à jour la page", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onResumeRequestDidSucceed(final String actionTag) {
			// Load from cache
			if (sponsorId != null) {
				// This reloads from moc instead of a response, so the layout reflects whatever the
				// context now holds for this id.
				sponsor = Sponsor.getByIdentifier(moc, sponsorId);
				buildLayout();
			}
		}
	};

	// Activity Overriden methods
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Configuring activity data
		{
			// Instantiate the dataModel context
			final DataModel dataModel = DataModelManager.getInstance().getDataModel("promobi", getApplicationContext());
			// The context must exist before the extra is read, because Sponsor.getByIdentifier
			// needs it.
			this.moc = new ManagedObjectContext(getApplicationContext(), dataModel);

			// Check and/or retrieve incoming objectId
			if (getIntent() != null) {
				if (getIntent().getExtras() != null) {
					sponsorId = (String) getIntent().getExtras().get(EXTRA_SPONSOR_ID);
					sponsor = Sponsor.getByIdentifier(moc, sponsorId);
				}
			}
		}

		// Define the content view
		setContentView(R.layout.sponsor_details_screen);

		// Get views references and configure for markdown text display
		{
			/** Loading - display container */
			sponsorLoadingLayout = (ViewGroup) findViewById(R.id.sponsor_loading_layout);
			/** Description - display container */
			sponsorInfosLayout = (ViewGroup) findViewById(R.id.sponsor_infos_layout);
			/** Error - in case failure occurred while downloading datas */
			sponsorErrorLayout = (ViewGroup) findViewById(R.id.sponsor_loading_error);

			/** Sponsor - name text view */
			sponsorNameTextView = (TextView) findViewById(R.id.sponsor_name);

			/** Sponsor - type text view */
			sponsorTypeTextView = (TextView) findViewById(R.id.sponsor_type);

			/** Sponsor - city text view */
			sponsorCityTextView = (TextView) findViewById(R.id.sponsor_city);

			/** Sponsor - phone text view */
			sponsorPhoneButton = (Button) findViewById(R.id.sponsor_phone_button);

			/** Sponsor - offer description markdown view */
			offerDescriptionViewContainer = (ViewGroup) findViewById(R.id.sponsor_offer_description_container);
			offerDescriptionView = (MarkdownView) findViewById(R.id.sponsor_offer_description);
			offerDescriptionView.setBackgroundColor(Color.TRANSPARENT);
			
			/** Sponsor - description markdown view */
			descriptionViewContainer = (ViewGroup) findViewById(R.id.sponsor_description_container);
			descriptionView = (MarkdownView) findViewById(R.id.sponsor_description);
			descriptionView.setBackgroundColor(Color.TRANSPARENT);

			/** Sponsor - page button */
			sponsorPageButton = (Button) findViewById(R.id.sponsor_page_button);

			/** Sponsor - route button */
			sponsorRouteButton = (Button) findViewById(R.id.sponsor_route_button);

			/** Sponsor - address markdown view */
			addressViewContainer = (ViewGroup) findViewById(R.id.sponsor_address_container);
			addressView = (MarkdownView) findViewById(R.id.sponsor_address);
			addressView.setBackgroundColor(Color.TRANSPARENT);
			
			/** Sponsor - header image view */
			sponsorHeaderImageView = (RemoteImageView) findViewById(R.id.sponsor_header_imageview);
			// The header stays hidden, as set in buildLayout, until a bitmap actually arrives.
			sponsorHeaderImageView.setListener(new RemoteImageListener() {
				
				@Override
				public void didStartToLoadBitmap() {}
				
				@Override
				public void didFailToLoadBitmap(Exception e) {
					// Inside the listener, getClass() names the anonymous listener class, not the
					// activity.
					Log.e(getClass().getName(), "fail to load sponsor header bitmap; e=" + e.getLocalizedMessage());
				}
				
				@Override
				public void didEndToLoadBitmap(Bitmap bmp, boolean fromCache) {
					sponsorHeaderImageView.setImageBitmap(bmp);
					sponsorHeaderImageView.setVisibility(View.VISIBLE);
				}
			});
		}

		// Draw the layout
		buildLayout();

		// Start action processor
		apiService.start(getReadSponsorActionTag());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Start the database context if exists
		if (this.moc != null) {
			this.moc.start();
		}
		
		apiService.resume(getReadSponsorActionTag());
		
		sponsorHeaderImageView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		apiService.pause();
		
		sponsorHeaderImageView.onPause();
		
		// Stop the database context if exists
		if (this.moc != null) {
			this.moc.stop();
		}
	}

	/**
	 * Safe to call repeatedly: every view's visibility, text and listener is set on each pass, so
	 * a refreshed sponsor fully replaces the previous one.
	 */
	private void buildLayout() {
		// Shows sponsor infos
		if (sponsor == null) {

			sponsorLoadingLayout.setVisibility(View.VISIBLE);
			sponsorInfosLayout.setVisibility(View.GONE);

		} else {

			sponsorLoadingLayout.setVisibility(View.GONE);
			sponsorInfosLayout.setVisibility(View.VISIBLE);

			// Build header image view
			//FIXME: Check caching
			if(sponsorHeaderImageView.getDrawable() == null){
				// The header is hidden while no drawable is loaded. Once a drawable exists, later
				// rebuilds just keep it visible without setting the URL again.
				sponsorHeaderImageView.setVisibility(View.GONE);
				if(sponsor.getBusinessTypeImageUrl() != null){
					try {
						URL url = new URL(sponsor.getBusinessTypeImageUrl());
						
						// Set url into the remote image view
						// Will trigger the bitmap to download when required
						sponsorHeaderImageView.setUrl(url);
					} catch (MalformedURLException e) {
						Log.e(getClass().getName(), "Cannot parse sponsor header image path as url; e=" + e.getLocalizedMessage());
					}
				}
				
				
			}
			else{
				sponsorHeaderImageView.setVisibility(View.VISIBLE);
			}
			
			// Build text views

			// Displays the name
			sponsorNameTextView.setText("-");
			{
				// Null or empty values leave the "-" placeholder.
				final String sponsorName = sponsor.getName();
				if ((sponsorName != null) && (sponsorName.length() > 0)) {
					sponsorNameTextView.setText(sponsorName);
				}
			}

			// Displays the type
			sponsorTypeTextView.setText("-");
			{
				final String sponsorType = sponsor.getBusinessTypeName();
				if ((sponsorType != null) && (sponsorType.length() > 0)) {
					sponsorTypeTextView.setText(sponsorType);
				}
			}

			// Displays the city
			sponsorCityTextView.setText("-");
			{
				final String sponsorCity = sponsor.getCity();
				if ((sponsorCity != null) && (sponsorCity.length() > 0)) {
					sponsorCityTextView.setText(sponsorCity);
				}
			}

			// The offer description is never displayed
			{	
				offerDescriptionViewContainer.setVisibility(View.GONE);
			}

			// Displays the content
			{
				final String description = sponsor.getDescription();
				if ((description != null) && (description.length() > 0)) {
					// For non-markdown text, newlines become <br /> and the text is wrapped in a
					// UTF-8 HTML page. For example, "a\nb" becomes "a<br />b".
					if (sponsor.getDescriptionContentType().equalsIgnoreCase("text/markdown")) {
						descriptionView.loadMarkDownData(description,sponsor.getStyle());
					} else {
						StringBuffer htmlContent= new StringBuffer("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
						htmlContent.append("<head></head><body>");
						htmlContent.append(description.replaceAll("\n", "<br />"));
						htmlContent.append("</body></html>");
						// The whole page is percent-encoded with Uri.encode before being passed to
						// loadData.
						final String urlEncodedData = Uri.encode(htmlContent.toString());
						descriptionView.loadData(urlEncodedData, "text/html; charset=UTF-8", "UTF-8");
					}
					descriptionViewContainer.setVisibility(View.VISIBLE);
				} else {
					descriptionViewContainer.setVisibility(View.GONE);
				}
			}

			// Displays the address
			{
				final String address = sponsor.getAddress();
				if ((address != null) && (address.length() > 0)) {
					// Same rendering rules as the description: markdown with the sponsor style,
					// otherwise line breaks converted into an HTML page.
					if (sponsor.getAddressContentType().equalsIgnoreCase("text/markdown")) {
						addressView.loadMarkDownData(address,sponsor.getStyle());
					} else {
						StringBuffer htmlContent= new StringBuffer("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
						htmlContent.append("<head></head><body>");
						htmlContent.append(address.replaceAll("\n", "<br />"));
						htmlContent.append("</body></html>");
						final String urlEncodedData = Uri.encode(htmlContent.toString());
						addressView.loadData(urlEncodedData, "text/html; charset=UTF-8", "UTF-8");
					}
					addressViewContainer.setVisibility(View.VISIBLE);
				} else {
					addressViewContainer.setVisibility(View.GONE);
				}
			}

			// The abilities controller alone decides which of the phone, page and route buttons
			// are shown.
			final SponsorAbilitiesController abilitiesController = new SponsorAbilitiesController(sponsor, this);

			// Configure phone button
			if (abilitiesController.clicToCallAvailable()) {
				// The spaced format is for display only. The dial URI uses the raw number.
				this.sponsorPhoneButton.setText(formatPhoneNumber(sponsor.getPhoneNumber()));
				this.sponsorPhoneButton.setVisibility(View.VISIBLE);
				this.sponsorPhoneButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						final Uri uri = Uri.parse("tel:" + sponsor.getPhoneNumber());
						Log.d(SponsorDetailsActivity.class.getName(), "clic2call : " + uri);

						final Intent intent = new Intent(Intent.ACTION_DIAL);
						// NEW_TASK opens the dialer as a separate task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(uri);
						startActivity(intent);

						// Notify the trigger of clic to call usage
						reportSponsorAction(ReportTypeEnum.CLIC_TO_CALL);
					}
				});
			} else {
				// The listener is cleared as well as hidden, because buildLayout may run again
				// with a sponsor lacking this ability.
				this.sponsorPhoneButton.setOnClickListener(null);
				this.sponsorPhoneButton.setVisibility(View.GONE);
			}

			// Configure page button
			if (abilitiesController.clicToPageAvailable()) {
				this.sponsorPageButton.setText(sponsor.getWebsiteTitle());
				this.sponsorPageButton.setVisibility(View.VISIBLE);
				this.sponsorPageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						final Uri uri = Uri.parse(sponsor.getPageUrl());
						Log.d(SponsorDetailsActivity.class.getName(), "clic2page : " + uri);

						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(uri);
						startActivity(intent);

						// Notify the trigger of clic to page usage
						reportSponsorAction(ReportTypeEnum.CLIC_TO_PAGE);
					}
				});
			} else {
				this.sponsorPageButton.setOnClickListener(null);
				this.sponsorPageButton.setVisibility(View.GONE);
			}

			// Configure route button
			this.sponsorRouteButton.setText(getString(R.string.sponsor_details_routing_action));
			if (abilitiesController.clicToRouteAvailable()) {
				this.sponsorRouteButton.setVisibility(View.VISIBLE);
				this.sponsorRouteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Locale.ENGLISH forces '.' as the decimal separator. %f gives six
						// decimals, e.g. "q=48.856600,2.352200+(Name)".
						final Uri uri = Uri.parse(String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f+(%s)",
								sponsor.getRoutingLocationLatitude(), sponsor.getRoutingLocationLongitude(), sponsor.getName()));
						Log.d(SponsorDetailsActivity.class.getName(), "clic2route : " + uri);

						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(intent);

						// Notify the trigger of clic to route usage
						reportSponsorAction(ReportTypeEnum.CLIC_TO_ROUTE);
					}
				});
			} else {
				this.sponsorRouteButton.setOnClickListener(null);
				this.sponsorRouteButton.setVisibility(View.GONE);
			}
		} // then else sponsor == null
	}

	private void reportSponsorAction(final ReportTypeEnum type) {
		// This is reached only from buttons configured while sponsor was non-null.
		SponsorsManager.reportSponsorInteraction(sponsor.getIdentifier(), type);
	}

	/**
	 * Only exactly 10 characters are grouped in pairs, e.g. "0123456789" becomes "01 23 45 67 89".
	 * Null or other lengths are returned unchanged.
	 */
	private String formatPhoneNumber(final String phoneNumber) {
		if ((phoneNumber != null) && (phoneNumber.length() == 10)) {
			final StringBuilder tmp = new StringBuilder();
			for (int offset = 0; offset < phoneNumber.length(); offset++) {
				if ((offset % 2 == 0) && (offset != 0)) {
					tmp.append(" ");
				}
				tmp.append(phoneNumber.charAt(offset));
			}
			return tmp.toString();
		}

		return phoneNumber;
	}

	private String getReadSponsorActionTag() {
		// With a null sponsorId, the string "null" is appended, so the tag still differs from tags
		// that carry a real id.
		return READ_SPONSOR_ACTION_TAG + sponsorId;
	}

}
