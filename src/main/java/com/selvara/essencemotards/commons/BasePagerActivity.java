/*
 * Keeps action-bar tabs and a ViewPager in step: selecting a tab moves the pager without
 * animation, and swiping the pager selects the matching tab. The list that createTabs returns,
 * built once in onCreate, gives both the page count and the tabs, so position i in each refers to
 * the same entry. Subclasses style each tab in createTab and learn of each new fragment through
 * onTabCreated.
 */
package com.selvara.essencemotards.commons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Pair;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selvara.essencemotards.R;

import java.util.List;

/**
 * A screen of action-bar tabs, each showing its fragment in a pager page. Every page is kept alive.
 */
public abstract class BasePagerActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * An index in this list is both a tab position and a page position.
	 */
	private List<Pair<Integer, Class<? extends Fragment>>> tabs = null;
	private ViewPager viewPager = null;

	/**
	 * The tabs in their order: the title string id and the fragment class of each. May be empty.
	 */
	protected abstract List<Pair<Integer, Class<? extends Fragment>>> createTabs();

	protected abstract ActionBar.Tab createTab(ActionBar actionBar, Pair<Integer, Class<? extends Fragment>> tabConfig);

	/**
	 * Called when the pager builds the fragment of a tab.
	 */
	public abstract void onTabCreated(int position, Fragment fragment);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_pager_activity);

		tabs = createTabs();
		// The limit below is one less than the tab count: with 4 tabs, 3 pages are kept beside the
		// current one, so all stay. Math.max keeps it at 1 for zero or one tab, the lowest value
		// ViewPager accepts.
		viewPager = (ViewPager) findViewById(R.id.pager);
		// All pages stay alive: a page holding a <fragment> tag cannot be inflated twice.
		viewPager.setOffscreenPageLimit(Math.max(1, tabs.size() - 1));
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only when its fragment manager holds no
				// fragment for the position, so fragments restored after recreation reach the page
				// without passing through onTabCreated.
				final Fragment fragment = Fragment.instantiate(BasePagerActivity.this, tabs.get(position).second.getName());
				onTabCreated(position, fragment);
				return fragment;
			}

			@Override
			public int getCount() {
				return tabs.size();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab that is already selected only fires onTabReselected, which
				// does nothing, so this does not loop back into the pager.
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});

		// The adapter is set first: adding the first tab selects it.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (Pair<Integer, Class<? extends Fragment>> tab : tabs) {
			actionBar.addTab(createTab(actionBar, tab));
		}
	}

	/**
	 * Selects the tab and its page.
	 */
	protected void setSelectedTab(int position) {
		// Going through the action bar fires onTabSelected, which moves the pager as well.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// false jumps straight to the page, with no scroll animation.
		viewPager.setCurrentItem(tab.getPosition(), false);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
}
