package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the ActionBarSherlock screens. It sets no content in onCreate, so that subclasses may
 * still request window features after calling it.
 */
public abstract class BaseActivity extends SherlockFragmentActivity{
}
