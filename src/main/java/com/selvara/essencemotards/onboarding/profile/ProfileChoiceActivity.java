/*
 * Lets the user pick a biker profile from a horizontal gallery built from
 * BikerProfile.getAllBikerProfiles. It shows the selected profile's icon, localized type and
 * description, and stores the profile on the default user each time a selection settles. In
 * onboarding mode, a next button saves the user and opens GasTypeChoiceActivity, also in
 * onboarding mode. Otherwise Up navigation is shown and the user is saved in onStop. The adapter
 * keeps one soft-referenced ImageView per position, and onCreate ends by moving the gallery to the
 * item that matches the stored profile.
 */
package com.selvara.essencemotards.onboarding.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.account.LoginController;
import com.selvara.essencemotards.commons.stats.StatsController;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.gasprice.model.BikerProfile;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.onboarding.gastype.GasTypeChoiceActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ProfileChoiceActivity extends SherlockFragmentActivity {

	/**
	 * Boolean intent extra marking this screen as an onboarding step; when it is absent the screen
	 * acts as a settings screen with Up navigation.
	 */
	public static final String EXTRA_IS_ON_BOARDING = "ProfileChoiceActivity.EXTRA_IS_ON_BOARDING";

	private final StatsController statsController = new StatsController();
	private boolean onBoardingMode = false;
	private LoginController loginController = null;
	private ImageView onBoardingItemImageView = null;
	private TextView onBoardingItemTitleTextView = null;
	private TextView onBoardingItemDescriptionTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init
		super.onCreate(savedInstanceState);

		// Extras
		if (getIntent().getExtras() != null) {
			this.onBoardingMode = getIntent().getExtras().getBoolean(ProfileChoiceActivity.EXTRA_IS_ON_BOARDING, false);
		}

		// Init view
		this.getSupportActionBar().setTitle(R.string.onboarding_title_profile);
		// Up is offered only outside onboarding; during onboarding the next button is the way
		// forward.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled((this.onBoardingMode == false));
		this.setContentView(R.layout.onboarding_profile_screen);

		// Loads fonts
		final Typeface robotoBold = Typeface.createFromAsset(this.getAssets(), "Roboto-Bold.ttf");
		final Typeface robotoRegular = Typeface.createFromAsset(this.getAssets(), "Roboto-Regular.ttf");

		final Button nextButton = (Button) this.findViewById(R.id.next_button);
		nextButton.setTypeface(robotoBold);

		// On Boarding mode
		if (this.onBoardingMode) {
			// Bind next button
			nextButton.setVisibility(View.VISIBLE);
			// The next button is wired only in onboarding mode; outside it the button is hidden
			// below and no listener is set.
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Save the user
					User.getDefaultUser(ProfileChoiceActivity.this.getApplicationContext()).save(false);

					// Forward to the gas type chooser, still in on boarding mode
					final Intent intent = new Intent(ProfileChoiceActivity.this, GasTypeChoiceActivity.class);
					// The extra keeps the gas type screen in onboarding mode, so it hides its Up
					// button and shows its finish button; finish() drops this step from the back
					// stack.
					intent.putExtra(GasTypeChoiceActivity.EXTRA_IS_ON_BOARDING, true);
					startActivity(intent);
					finish();
				}
			});
		}
		// On boarding not in progress
		else {
			nextButton.setVisibility(View.GONE);
		}

		// Login controller
		this.loginController = new LoginController(this);
		this.loginController.login();

		// Bind texts
		this.onBoardingItemTitleTextView = (TextView) this.findViewById(R.id.onboarding_item_title);
		this.onBoardingItemDescriptionTextView = (TextView) this.findViewById(R.id.onboarding_item_description);
		this.onBoardingItemImageView = (ImageView) this.findViewById(R.id.onboarding_item_icon);
		// Fonts need only the two text views, but onItemSelected also requires the icon view
		// before it fills any of the three.
		if ((this.onBoardingItemTitleTextView != null) && (this.onBoardingItemDescriptionTextView != null)) {
			this.onBoardingItemTitleTextView.setTypeface(robotoBold);
			this.onBoardingItemDescriptionTextView.setTypeface(robotoRegular);
		}

		// Init gallery widget
		final Gallery gallery = (Gallery) this.findViewById(R.id.gallery);
		gallery.setDrawingCacheEnabled(true);
		gallery.setUnselectedAlpha(1);
		gallery.setHorizontalFadingEdgeEnabled(true);
		// Selection is not reported while a fling is still moving, so a fast swipe does not store
		// each profile it passes.
		gallery.setCallbackDuringFling(false);

		// ImageView caching
		final List<SoftReference<ImageView>> cache = new ArrayList<SoftReference<ImageView>>();
		// One cleared reference per profile lets getView index the cache for every position;
		// getAllBikerProfiles is called again on each loop test, as it is in getCount and getItem.
		for (int idx = 0; idx < BikerProfile.getAllBikerProfiles(this).size(); idx++) {
			cache.add(idx, new SoftReference<ImageView>(null));
		}

		// Gallery adapter
		final SpinnerAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// Getting imageview from cache (by GC)
				ImageView i = null;
				// Each position owns one ImageView and convertView is ignored; a cleared soft
				// reference means the view must be rebuilt.
				if (position < cache.size()) {
					i = cache.get(position).get();
					if (i == null) {
						// The cleared slot is removed here and a new reference is inserted at the
						// same index below: with 4 slots and position 2 cleared, remove(2) leaves
						// 3 and add(2, ...) restores 4 without shifting other positions.
						cache.remove(position);
					}
				}

				// Creates a new ImageView
				if (i == null) {
					i = new ImageView(ProfileChoiceActivity.this);
					final BikerProfile bikerProfile = (BikerProfile) getItem(position);
					// The artwork is a Drawable supplied by the profile, using this activity as
					// the context.
					i.setImageDrawable(bikerProfile.getArtworkImage(ProfileChoiceActivity.this));
					i.setAdjustViewBounds(true);
					cache.add(position, new SoftReference<ImageView>(i));
				}

				return i;
			}

			@Override
			public long getItemId(final int position) {
				return position;
			}

			@Override
			public Object getItem(final int position) {
				return BikerProfile.getAllBikerProfiles(ProfileChoiceActivity.this).get(position);
			}

			@Override
			public int getCount() {
				return BikerProfile.getAllBikerProfiles(ProfileChoiceActivity.this).size();
			}
		};
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// getItemAtPosition resolves through the adapter's getItem; the selection is only
				// set on the user here, and saving happens in onStop or on the next button.
				final BikerProfile bikerProfile = (BikerProfile) parent.getItemAtPosition(position);
				// All three views must be present before the icon, title and description are
				// updated.
				if ((onBoardingItemTitleTextView != null) && (onBoardingItemDescriptionTextView != null) && (onBoardingItemImageView != null)) {
					onBoardingItemImageView.setImageDrawable(bikerProfile.getBikerTypeDarkIconImage(ProfileChoiceActivity.this));
					onBoardingItemTitleTextView.setText(bikerProfile.getLocalizedBikerType(ProfileChoiceActivity.this));
					onBoardingItemDescriptionTextView.setText(bikerProfile.getBikerDescription(ProfileChoiceActivity.this));
				}

				// Save the preference in the user file
				User.getDefaultUser(ProfileChoiceActivity.this.getApplicationContext()).setUserProfile(bikerProfile);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				// not used
			}
		});

		// Position at the user choice
		final BikerProfile bikerProfile = User.getDefaultUser(this.getApplicationContext()).getUserProfile();
		for (int idx = 0; idx < adapter.getCount(); idx++) {
			final BikerProfile bikerProfileTmp = (BikerProfile) adapter.getItem(idx);
			// A stored profile matches when biker type, bike type and genre are all equal,
			// ignoring case; if none match, no selection is set and the gallery keeps its initial
			// position.
			if ((bikerProfileTmp.getBikerType().equalsIgnoreCase(bikerProfile.getBikerType())) && (bikerProfileTmp.getBikeType().equalsIgnoreCase(bikerProfile.getBikeType())) && (bikerProfileTmp.getGenre().equalsIgnoreCase(bikerProfile.getGenre()))) {
				gallery.setSelection(idx);
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		// On start the controller
		this.statsController.onStart(this);

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Stop the controller
		this.statsController.onStop(this);

		// Save the user profile
		if (this.onBoardingMode == false) {
			// Outside onboarding, every stop saves the profile; during onboarding, only the next
			// button saves it.
			User.getDefaultUser(this.getApplicationContext()).save(true);
		}

		super.onStop();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean done = false;
		// Only the Up item is handled, navigating to GasPriceActivity; any other item returns
		// false.
		switch (item.getItemId()) {
			// Up navigation
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, GasPriceActivity.class));
				done = true;
				break;
		}
		return done;
	}

}
