package com.selvara.essencemotards.gasprice.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.gasprice.model.BikerProfile;
import com.selvara.essencemotards.gasprice.model.GasTypeEnum;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.news.NewsDetailsActivity;
import com.selvara.essencemotards.news.NewsKitArrayAdapter;
import com.selvara.essencemotards.onboarding.gastype.GasTypeChoiceActivity;
import com.selvara.essencemotards.onboarding.profile.ProfileChoiceActivity;
import com.selvara.logutils.Log;
import com.selvara.modelwebclient.remote.arraycontrollers.ArrayControllerCompletionBlock;
import com.selvara.modelwebclient.remote.arraycontrollers.RippleError;
import com.selvara.modelwebclient.remote.objectcontrollers.RemoteUpdateHandler;
import com.selvara.newskit.NewsKitEntryPoint;
import com.selvara.newskit.internal.models.NewsEntry;
import com.selvara.newskit.internal.models.mappers.NewsKitMapperWorkersEntryPoint;
import com.selvara.newskit.list.NewsFeedArrayController;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The {@link ListFragment} showing the user's profile settings and showing the latest news.
 */
public class SettingsFragment extends SherlockListFragment {
	/**
	 * Name of the payload in the shared element.
	 */
	private static final String SHARED_FILE_NAME = "shared.png";
	/**
	 * Cache for the gas type description.
	 */
	private TextView gasTypeChoiceTextView = null;
	/**
	 * Cache for the gas type selected icon.
	 */
	private ImageView gasTypeChoiceImageView = null;
	/**
	 * Cache for the selected profile type description.
	 */
	private TextView profileChoiceTextView = null;
	/**
	 * Cache for the selected profile type icon.
	 */
	private ImageView profileChoiceImageView = null;
	/**
	 * Icon shown when the fragment is able to refresh the inner elements.
	 */
	private View refreshItem = null;
	/**
	 *  Progress bar shown when the fragment is refreshing its content.
	 */
	private View refreshingItem = null;
	/**
	 * Boolean indicating if the fragment is refreshing or not.
	 */
	private boolean refreshing = false;
	/**
	 * The arraycontroller providing the latest {@link NewsEntry}.
	 */
	private NewsFeedArrayController entriesArrayController = null;
	/**
	 * The adapter used to display the latest {@link NewsEntry}.
	 */
	private NewsKitArrayAdapter entriesAdapter = null;
	/**
	 * Because setRetainInstance(true) is set below, this runs once per fragment instance and not
	 * again on rotation, so the controller, adapter and their callbacks survive configuration
	 * changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//We don't want the fragment to be reinstantiate when the configuration changes.
		this.setRetainInstance(true);
		NewsKitMapperWorkersEntryPoint.getInstance().init();
		//We create the arraycontroller and the array adapter...
		this.entriesArrayController = new NewsFeedArrayController(NewsKitEntryPoint.getInstance().getNewsKitDatabaseHelper(),this.getActivity().getApplicationContext());
		// Requests that fail for lack of connection are held back; the connectivity receiver that
		// can pick them up again is only registered between onResume and onPause.
		this.entriesArrayController.setDelayListRequestsOnConnectionError(true);
		// Keeps the header's progress view and refresh icon in step with the controller's remote
		// updates.
		this.entriesArrayController.setUpdateHandler(new RemoteUpdateHandler() {
			@Override
			public void willBeginUpdate() {
				setRefreshing(true);
			}
			@Override
			public void didEndUpdate() {
				setRefreshing(false);
			}
		});
		this.entriesArrayController.setListCompletionBlock(new ArrayControllerCompletionBlock() {
			@Override
			public final void onComplete(Object results, RippleError error) {
				// A null result or any error both count as failure; the list is then left
				// untouched and only a toast is shown.
				if (results == null || error != null) {
					Toast.makeText(getActivity(), "Impossible de mettre à jour les news !", Toast.LENGTH_SHORT).show();
					
				} else {
					// The adapter was built over getArrangedObjects(), so a redraw request is all
					// that is done here.
					entriesAdapter.notifyDataSetChanged();
				}
			}
		});
		// Built after the callbacks are set; they read the entriesAdapter field only when they
		// fire, so this order holds as long as no update completes before this line.
		this.entriesAdapter = new NewsKitArrayAdapter(this.getActivity().getApplicationContext(), this.entriesArrayController.getArrangedObjects());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Create the main view...
		final View result = inflater.inflate(R.layout.settings_fragment, container, false);
		//Get the list view and inflate the header
		final ListView listView = (ListView)result.findViewById(android.R.id.list);
		final ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.settings_fragment_header, listView, false);
		// The header is passed as not selectable and takes position 0, so every news row sits one
		// position further down.
		listView.addHeaderView(headerView,null,false);
		//We set the separator's drawable for the inner list
		listView.setDivider(this.getResources().getDrawable(R.drawable.settings_divider));
		//For each item in the listview, we add a visual separator 
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics());
		// 2 dp converted to pixels and truncated, e.g. 3 px at density 1.5 or 4 px at density 2.
		listView.setDividerHeight((int)px);
		//We extract the typeface
		final Typeface robotoBold = Typeface.createFromAsset(this.getActivity().getAssets(), "Roboto-Bold.ttf");
		//We attach listeners to the inner views
		final View gasTypeChoice = result.findViewById(R.id.gas_choice);
		gasTypeChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//We are starting the gastypechoice activity to edit the user's gas type
				startActivity(new Intent(getActivity(), GasTypeChoiceActivity.class));
			}
		});
		//We cache a bunch of stuff to avoid retrieving them everytime for nothing...
		this.gasTypeChoiceTextView = (TextView)result.findViewById(R.id.gas_choice_textview);
		// These cached views are filled by refreshLayout from onResume, which always runs after
		// onCreateView.
		this.gasTypeChoiceTextView.setTypeface(robotoBold);
		this.gasTypeChoiceImageView = (ImageView)result.findViewById(R.id.gas_choice_imageview);
		final View profileChoice = result.findViewById(R.id.profile);
		profileChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ProfileChoiceActivity.class));
			}
		});
		this.profileChoiceTextView = (TextView)result.findViewById(R.id.profile_textview);
		this.profileChoiceTextView.setTypeface(robotoBold);
		this.profileChoiceImageView = (ImageView)result.findViewById(R.id.profile_imageview);
		final View recommandButton = result.findViewById(R.id.recommand);
		recommandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//We create the intent to show the share window
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				//We copy the ressource to a shared destination 
				copyPrivateRawResourceToPubliclyAccessibleFile();
				//We get the Uri of the shared file...
				final Uri sharedFileUri = Uri.fromFile(getActivity().getFileStreamPath(SHARED_FILE_NAME));
				final String subject = getString(R.string.recommend_title);
				final StringBuilder message = new StringBuilder(getString(R.string.recommend_content));
				message.append("\n\n").append(getString(R.string.recommend_website_link));
				message.append("\n\n\n").append(getString(R.string.recommend_android_link));
				message.append("\n\n").append(getString(R.string.recommend_ios_link));
				message.append("\n");
				intent.putExtra(Intent.EXTRA_STREAM,sharedFileUri);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT,message.toString());
				intent.putExtra(Intent.EXTRA_TITLE, subject);
				// The type stays text/plain even though an image stream is attached.
				intent.setType("text/plain");
				startActivity(intent);
			}
		});
		final TextView recommandTextView = (TextView)result.findViewById(R.id.recommand_textview);
		recommandTextView.setTypeface(robotoBold);
		final TextView newsTitleTextView = (TextView)result.findViewById(R.id.news_header_textview);
		newsTitleTextView.setTypeface(robotoBold);
		this.refreshingItem = result.findViewById(R.id.refresh_progress);
		this.refreshItem = result.findViewById(R.id.refresh_icon);
		final View refreshHeader = result.findViewById(R.id.news_header);
		refreshHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				entriesArrayController.remoteList();
			}
		});
		return result;
	}
	/**
	 * Helper method allowing the fragment to copy the resource file to a world readable file.
	 */
	@SuppressLint("WorldReadableFiles")
	private void copyPrivateRawResourceToPubliclyAccessibleFile() {
		//We copy the application's image...
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = this.getResources().openRawResource(R.raw.share);
			fos = this.getActivity().openFileOutput(SHARED_FILE_NAME, Context.MODE_WORLD_READABLE);
			final byte[] buffer = new byte[1024];
			int read = -1;
			// Read or write failures are only logged; the caller still shares the Uri, whose file
			// may then be partial or stale.
			try {
				while ((read = is.read(buffer)) > 0) fos.write(buffer,0,read);
			} catch (final IOException e) {
				Log.w(this.getClass().getName(), e.getLocalizedMessage());
			}
		} catch (final FileNotFoundException e) {
			Log.w(this.getClass().getName(), e.getLocalizedMessage());
		} finally {
			// Each stream is closed in its own try so a failure closing one does not leave the
			// other open.
			if (is != null) {
				try { is.close(); } catch (IOException e) { Log.w(this.getClass().getName(), e.getLocalizedMessage()); }
			}
			if (fos != null) {
				try { fos.close(); } catch (IOException e) { Log.w(this.getClass().getName(), e.getLocalizedMessage()); }
			}
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//We set the adapter
		this.setListAdapter(this.entriesAdapter);
		// With the instance retained this runs again after rotation; a remote fetch is started
		// only when there is nothing to show.
		if (this.entriesAdapter.isEmpty()) {
			this.entriesArrayController.remoteList();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final Object selectedObject = l.getItemAtPosition(position);
		// The instanceof test also rejects null and the header, whose data is null.
		if (selectedObject != null && selectedObject instanceof NewsEntry) {
			final NewsEntry entry = (NewsEntry)selectedObject;
	        //We create the intent...
	        final Intent myIntent = new Intent(this.getActivity(), NewsDetailsActivity.class);
	        myIntent.putExtra(NewsDetailsActivity.EXTRA_SELECTED_ENTRY_ID, entry.getIdentifier());
	        this.startActivity(myIntent);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads entries from the local database on each resume so items stored while away are
		// shown.
		this.entriesArrayController.localFetch();
		this.entriesAdapter.notifyDataSetChanged();
        // Registered here and unregistered in onPause; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        this.getActivity().registerReceiver(this.entriesArrayController.getConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Run on resume so choices made in GasTypeChoiceActivity or ProfileChoiceActivity show on
        // return.
        this.refreshLayout();
	}
	@Override
	public void onPause() {
		this.getActivity().unregisterReceiver(entriesArrayController.getConnectivityReceiver());
		super.onPause();
	}
	@Override
	public void onDestroy() {
		// With the instance retained this runs only when the fragment is really discarded, not on
		// rotation.
		this.entriesArrayController.destroy();
		super.onDestroy();
	}
	/**
	 * Helper method to refresh the Gas type description and biker type description and icons.
	 */
	private void refreshLayout() {
		//We update the bikertype display
		final BikerProfile bikerProfile = User.getDefaultUser(this.getActivity().getApplicationContext()).getUserProfile();
		this.profileChoiceImageView.setImageDrawable(bikerProfile.getBikerTypeIconImage(this.getActivity()));
		this.profileChoiceTextView.setText(bikerProfile.getLocalizedBikerType(this.getActivity()));
		//We update the gastype display
		final GasTypeEnum gasType = User.getDefaultUser(this.getActivity().getApplicationContext()).getPreferedGasType();
		// The same icon is used whatever the gas type.
		this.gasTypeChoiceImageView.setImageResource(R.drawable.settings_gaschoice_icn_30x30);
		this.gasTypeChoiceTextView.setText(gasType.getDescription());
	}
	/**
	 * Property indicating if the fragment shows the progress view or not.
	 * @param refreshing Boolean indicating if the fragment should be refreshing or not.
	 */
	private final void setRefreshing(boolean refreshing) {
		// Repeated calls with the same value do nothing; since the field starts false, an initial
		// setRefreshing(false) leaves the layout's own visibilities in place.
		if (this.refreshing != refreshing) {
			this.refreshing = refreshing;
			// Exactly one of the two views is visible at a time.
			this.refreshingItem.setVisibility(this.refreshing ? View.VISIBLE : View.GONE);
			this.refreshItem.setVisibility(this.refreshing ? View.GONE : View.VISIBLE);
		}
	}
}
