package com.selvara.supportlibrary.support.sherlock;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Base of the ActionBarSherlock list screens; like BaseActivity, it sets no content in onCreate.
 */
public abstract class BaseListActivity extends SherlockListActivity{
}
