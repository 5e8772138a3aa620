/*
 * Hosts the main pager with three tabs (settings, station list, map) once onboarding is done and
 * the user is logged in; otherwise it launches the onboarding profile screen or the login screen
 * and finishes itself. onCreate records that choice in invalidStartConditions before calling
 * super.onCreate, and createTabs returns an empty list while the flag is set. After a valid start
 * it registers a login listener and starts a login, which may send the user back to the login
 * screen. Lifecycle callbacks open and close the analytics session, ping the stats URL on each
 * start, and run the interstitial client only between resume and pause.
 */
package com.selvara.essencemotards.gasprice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.selvara.essencemotards.R;
import com.selvara.essencemotards.account.LoginController;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;
import com.selvara.essencemotards.account.ui.LoginActivity;
import com.selvara.essencemotards.commons.BasePagerActivity;
import com.selvara.essencemotards.commons.stats.MediametrieController;
import com.selvara.essencemotards.commons.stats.StatsController;
import com.selvara.essencemotards.gasprice.list.GasPriceListFragment;
import com.selvara.essencemotards.gasprice.map.GasPriceMapFragment;
import com.selvara.essencemotards.gasprice.model.User;
import com.selvara.essencemotards.gasprice.settings.SettingsFragment;
import com.selvara.essencemotards.onboarding.profile.ProfileChoiceActivity;
import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.interstitial.InterstitialClient;

import java.util.ArrayList;
import java.util.List;

public class GasPriceActivity extends BasePagerActivity {
   
	private final StatsController statsController = new StatsController();
	/**
	 * Set only in onCreate, before super.onCreate runs, so createTabs can yield no tabs for an
	 * activity that is about to finish.
	 */
	private boolean                invalidStartConditions = false;
	private LoginController        loginController = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Created before the start checks because isLoggedIn is consulted below.
		loginController = new LoginController(this);
		
		User user = User.getDefaultUser(this.getApplicationContext());
		
		// if onboarding has not been done, we show ProfileChoiceActivity and we
		// won't show GasPriceActivity
		if (!user.isOnBoardingDone()) {
			this.invalidStartConditions = true;
			
			Intent profileIntent = new Intent(this, ProfileChoiceActivity.class);
			profileIntent.putExtra(ProfileChoiceActivity.EXTRA_IS_ON_BOARDING, true);
			startActivity(profileIntent);
		}
		else {
			// onboarding was done, we need to check that our user is logged in
			// otherwise we show the login page
			if (!loginController.isLoggedIn()) {
				this.invalidStartConditions = true;
				startActivity(new Intent(this, LoginActivity.class));
			}
		}
		
		// super.onCreate still runs on the abort path, because Android requires it from every
		// onCreate; finish then closes this activity so the launched screen takes its place.
		if (invalidStartConditions) {
			super.onCreate(savedInstanceState);
			this.finish();
		}
		else {
	        // Window features must be requested before the window's content is set, so this
	        // request precedes super.onCreate.
	        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        
			super.onCreate(savedInstanceState);
			
	        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_SHOW_CUSTOM);
	        getSupportActionBar().setCustomView(R.layout.gasprice_actionbar);
	        getSupportActionBar().setDisplayUseLogoEnabled(true);
	        
	        // Index 1 is the station list in createTabs. Only the presence of the push extra's key
	        // is checked, not its value.
	        int tabToSelect = 1;
	        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("com.selvara.newskit.push.NewsPushHandler.NewsKit")) {
	        	// opened from a news push notification, so we force the first tab
	        	tabToSelect = 0;
	        }
	        
	        this.setSelectedTab(tabToSelect);
	        
	        this.loginController.setListener(new LoginController.LoginControllerListener() {
                @Override
                public void didLogin() {
                    Log.d(getClass().getName(), "user was authenticated");
                }
                
                @Override
                public void didFailToLogin(String error) {
                    Log.d(getClass().getName(), "user was not authenticated, message: " + error);
                    
                    // After a failed login, the user is sent to the login screen only if the
                    // stored OAuth account is also unauthenticated; otherwise the activity keeps
                    // running with just the error logged.
                    EssenceMotardsAccount account = EssenceMotardsAccount.getOauthUserAccount(GasPriceActivity.this);
                    
                    if (!account.isAuthenticated(GasPriceActivity.this)){
                        GasPriceActivity.this.startActivity(new Intent(GasPriceActivity.this, LoginActivity.class));
                        GasPriceActivity.this.finish();
                    }
                    
                } 
            });
	        
	        // The listener is set first so that the outcome of this login reaches it.
	        this.loginController.login();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);        
        
        // Applies the same tab rule as onCreate when a running instance receives a new intent;
        // without the extra, it goes back to the list tab.
        int tabToSelect = 1;
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("com.selvara.newskit.push.NewsPushHandler.NewsKit")) {
        	// opened from a news push notification, so we force the first tab
        	tabToSelect = 0;
        }
        
        this.setSelectedTab(tabToSelect);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		this.statsController.onStart(this);
		// Runs on every onStart, so coming back from the background pings again.
		MediametrieController.ping();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.statsController.onStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stopped here and restarted in onResume, so the interstitial client runs only while this
		// activity is in the foreground.
		InterstitialClient.getInterstitialClient(this).stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InterstitialClient.getInterstitialClient(this).start();
	}
	
	@Override
	protected ActionBar.Tab createTab(ActionBar actionBar, Pair<Integer, Class<? extends Fragment>> tabConfig ) {
		// custom icon
		int iconDrawable = R.drawable.icn_settings;
		// Tabs are told apart by their title string resource. Any other title, including
		// tab_settings, keeps the settings icon.
		if(tabConfig.first == R.string.tab_list) {
			iconDrawable = R.drawable.icn_gaslist;
		}else if(tabConfig.first == R.string.tab_map) {
			iconDrawable = R.drawable.icn_map;
		} 
		
		// Only an icon is set, with no text, and this activity listens for tab changes.
		return actionBar.newTab()
				 .setIcon(iconDrawable)
				 .setTabListener(this);
	}
	

	@Override
	protected final List<Pair<Integer, Class<? extends Fragment>>> createTabs() {
	    List<Pair<Integer, Class<? extends Fragment>>> tabs = null;

	    // when the start conditions are invalid, we won't return any tabs
	    if (this.invalidStartConditions) {
	        tabs = new ArrayList<Pair<Integer,Class<? extends Fragment>>>();
	    }
	    else {
    		tabs = new ArrayList<Pair<Integer, Class<? extends Fragment>>>();
    		// These indices are the positions that setSelectedTab uses above: 0 settings, 1 list,
    		// 2 map.
    		tabs.add(0, new Pair<Integer, Class<? extends Fragment>>(R.string.tab_settings, SettingsFragment.class));
    		tabs.add(1, new Pair<Integer, Class<? extends Fragment>>(R.string.tab_list, GasPriceListFragment.class));
    		tabs.add(2, new Pair<Integer, Class<? extends Fragment>>(R.string.tab_map, GasPriceMapFragment.class));
	    }
	    
		return tabs;
	}

	@Override
	public void onTabCreated(int position, Fragment fragment) {
	}
	
	/**
	 * Positions follow the order in createTabs, so 1 means the station list.
	 */
	public int getSelectedTabPosition() {
		return this.getSherlock().getActionBar().getSelectedTab().getPosition();
	}
	
}
