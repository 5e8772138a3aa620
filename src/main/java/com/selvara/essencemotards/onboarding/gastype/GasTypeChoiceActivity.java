/*
 * Lets the user pick a gas type from a horizontal gallery of the three entries in GAS_TYPES. Under
 * the gallery it shows the title and description of the selected type, and it stores that type on
 * the default user each time a selection settles. onCreate reads whether the screen runs inside
 * onboarding. That flag decides whether Up navigation or a finish button is offered, and when the
 * user is saved: on the finish click during onboarding, otherwise in onStop. The adapter keeps one
 * soft-referenced ImageView per position, and onCreate ends by moving the gallery to the user's
 * stored gas type.
 */
package com.selvara.essencemotards.onboarding.gastype;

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

import com.actionbarsherlock.view.MenuItem;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.account.LoginController;
import com.selvara.essencemotards.account.ui.LoginActivity;
import com.selvara.essencemotards.commons.stats.StatsController;
import com.selvara.essencemotards.gasprice.GasPriceActivity;
import com.selvara.essencemotards.gasprice.model.GasType;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.supportlibrary.support.sherlock.BaseActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class GasTypeChoiceActivity extends BaseActivity {

	/**
	 * Boolean intent extra set to true by ProfileChoiceActivity when this screen is the next
	 * onboarding step; when it is absent the screen behaves as a settings screen.
	 */
	public static final String EXTRA_IS_ON_BOARDING = "GasTypeChoiceActivity.EXTRA_IS_ON_BOARDING";

	/**
	 * Gallery items in display order; an index in this list is both the adapter position and the
	 * index into the ImageView cache.
	 */
	private static final List<GasType> GAS_TYPES = new ArrayList<GasType>();

	static {
		GAS_TYPES.add(new GasType(GasTypeEnum.SP95, R.drawable.gaschoice_artwork_sp95_320x320, R.string.selected_sp95_title, R.string.selected_sp95_description));
		GAS_TYPES.add(new GasType(GasTypeEnum.E10, R.drawable.gaschoice_artwork_e10_320x320, R.string.selected_e10_title, R.string.selected_e10_description));
		GAS_TYPES.add(new GasType(GasTypeEnum.SP98, R.drawable.gaschoice_artwork_sp98_320x320, R.string.selected_sp98_title, R.string.selected_sp98_description));
	}

	private final StatsController statsController = new StatsController();
	private boolean onBoardingMode = false;
	private LoginController loginController = null;
	private TextView onBoardingItemTitleTextView = null;
	private TextView onBoardingItemDescriptionTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init
		super.onCreate(savedInstanceState);

		// Extras
		if (getIntent().getExtras() != null) {
			// A missing extra keeps the default false, so a plain launch gets Up navigation and no
			// finish button.
			this.onBoardingMode = getIntent().getExtras().getBoolean(GasTypeChoiceActivity.EXTRA_IS_ON_BOARDING, false);
		}

		// Init view
		this.getSupportActionBar().setTitle(R.string.onboarding_title_gastype);
		// Up is hidden during onboarding, where the finish button moves the flow on instead.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(!this.onBoardingMode);
		this.setContentView(R.layout.onboarding_gastype_screen);

		// Loads fonts
		final Typeface robotoBold = Typeface.createFromAsset(this.getAssets(), "Roboto-Bold.ttf");
		final Typeface robotoRegular = Typeface.createFromAsset(this.getAssets(), "Roboto-Regular.ttf");

		final Button finishButton = (Button) this.findViewById(R.id.finish_button);
		finishButton.setTypeface(robotoBold);

		if (onBoardingMode) {
			// Bind button
			finishButton.setVisibility(View.VISIBLE);
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Save the user
					User.getDefaultUser(GasTypeChoiceActivity.this.getApplicationContext()).save(true);
					User.getDefaultUser(GasTypeChoiceActivity.this.getApplicationContext()).setOnBoardingDone(true);

					// Forward to main screen
					// If we are not logged in, go to the login page
					if (loginController.isLoggedIn() == false) {
						// Both branches call finish(), so Back from the next screen does not
						// return to this onboarding step.
						startActivity(new Intent(GasTypeChoiceActivity.this, LoginActivity.class));
						finish();
					}
					// Else, go to the normal home
					else {
						startActivity(new Intent(GasTypeChoiceActivity.this, GasPriceActivity.class));
						finish();
					}
				}
			});
		}
		// On boarding not in progress
		else {
			finishButton.setVisibility(View.GONE);
		}

		// Login controller
		this.loginController = new LoginController(this);
		this.loginController.login();

		// Bind texts
		this.onBoardingItemTitleTextView = (TextView) this.findViewById(R.id.onboarding_item_title);
		this.onBoardingItemDescriptionTextView = (TextView) this.findViewById(R.id.onboarding_item_description);
		// The two text views are null-checked together; fonts and texts are applied only when both
		// exist, here and in onItemSelected.
		if ((this.onBoardingItemTitleTextView != null) && (this.onBoardingItemDescriptionTextView != null)) {
			this.onBoardingItemTitleTextView.setTypeface(robotoBold);
			this.onBoardingItemDescriptionTextView.setTypeface(robotoRegular);
		}

		// Init gallery widget
		final Gallery gallery = (Gallery) this.findViewById(R.id.gallery);
		gallery.setDrawingCacheEnabled(true);
		// Alpha 1 keeps the unselected artworks fully opaque.
		gallery.setUnselectedAlpha(1);
		gallery.setHorizontalFadingEdgeEnabled(true);
		// Selection callbacks are not sent while a fling is still moving, so the preference is not
		// written for every item the fling passes.
		gallery.setCallbackDuringFling(false);

		// ImageView caching
		final List<SoftReference<ImageView>> cache = new ArrayList<SoftReference<ImageView>>();
		// One empty soft reference per item, so cache.get(position) in getView is valid for every
		// position from the start.
		for (int idx = 0; idx < GAS_TYPES.size(); idx++) {
			cache.add(idx, new SoftReference<ImageView>(null));
		}

		// Gallery adapter
		final SpinnerAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return GAS_TYPES.size();
			}

			@Override
			public Object getItem(int position) {
				return GasTypeChoiceActivity.GAS_TYPES.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Getting imageview from cache (by GC)
				ImageView i = null;
				// convertView is ignored; each position keeps its own ImageView, which is rebuilt
				// only when the GC has cleared its soft reference.
				if (position < cache.size()) {
					i = cache.get(position).get();
					if (i == null) {
						// Removing the cleared slot and then inserting at the same index keeps the
						// positions aligned: with 3 slots and position 1 cleared, remove(1) leaves
						// 2 and add(1, ...) below restores 3, with position 2 back at index 2.
						cache.remove(position);
					}
				}

				// Creates a new ImageView
				if (i == null) {
					i = new ImageView(GasTypeChoiceActivity.this);
					final GasType gasType = (GasType) getItem(position);
					i.setImageResource(gasType.getImageResource());
					i.setAdjustViewBounds(true);
					cache.add(position, new SoftReference<ImageView>(i));
				}

				return i;
			}
		};
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// No save is called here; the user is saved in onStop outside onboarding, or on
				// the finish click during onboarding.
				final GasType gasType = (GasType) adapter.getItem(position);
				if ((onBoardingItemTitleTextView != null) && (onBoardingItemDescriptionTextView != null)) {
					onBoardingItemTitleTextView.setText(gasType.getTitleResource());
					onBoardingItemDescriptionTextView.setText(gasType.getDescriptionResource());
				}

				// Save the preference in the user file
				User.getDefaultUser(GasTypeChoiceActivity.this.getApplicationContext()).setPreferedGasType(gasType.getType());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Position at the user choice
		final GasTypeEnum gasType = User.getDefaultUser(this.getApplicationContext()).getPreferedGasType();
		// Enum values are compared by identity; if the stored type matches no item, setSelection
		// is never called and the gallery keeps its initial position.
		for (int idx = 0; idx < adapter.getCount(); idx++) {
			final GasType gasTypeTmp = (GasType) adapter.getItem(idx);
			if (gasTypeTmp.getType() == gasType) {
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
		// Save the user profile
		if (this.onBoardingMode == false) {
			// During onboarding this method does not save; the finish button does, together with
			// marking onboarding as done.
			User.getDefaultUser(this.getApplicationContext()).save(true);
		}

		// Stop the controller
		this.statsController.onStop(this);

		super.onStop();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		boolean done = false;
		// Only the Up item is handled, navigating to GasPriceActivity; any other item returns
		// false without calling super.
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
