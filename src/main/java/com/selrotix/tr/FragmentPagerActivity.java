/*
 * Base activity that lays out a ViewPager with one action bar tab per entry of a
 * MultiFragmentInfo, keeping the selected tab and the current page in step through two listeners.
 * Subclasses must call the two-argument onCreate, because it creates the tracker that onStart uses
 * and registers the activity with ActivityStack. The Up button just finishes the activity.
 */
package com.selrotix.tr;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.config.ActivityStack;
import com.selrotix.helpers.ActionTabListener;
import com.selrotix.helpers.ZLog;
import com.selrotix.ui.ActionBarPageChangeListener;
import com.selrotix.views.MultiFragmentInfo;
import com.selrotix.views.MultiFragmentPagerAdapter;
import com.selrotix.views.SingleFragmentInfo;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class FragmentPagerActivity extends SherlockFragmentActivity {
	public static final String LOG = "FragmentPagerActivity";
	private GoogleAnalytics mGaInstance;
	protected ActionBar actionBar;

	/**
	 * An overload, not the framework override; a subclass's own onCreate(Bundle) has to call it
	 * with its tab set.
	 */
	public void onCreate(Bundle savedInstanceState, MultiFragmentInfo tabs) {
		super.onCreate(savedInstanceState);
		setContentView(tabs.getPagerLayout());
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		MultiFragmentPagerAdapter mAdapter = new MultiFragmentPagerAdapter(
				this, getSupportFragmentManager(), tabs);
		final ViewPager mPager = (ViewPager) findViewById(tabs.getPagerId());
		ZLog.d(LOG, mPager.toString());
		mPager.setDrawingCacheEnabled(true);
		// Keeping as many offscreen pages as there are tabs means no tab's fragment is torn down
		// while paging.
		mPager.setOffscreenPageLimit(tabs.size());
		// Swipes update the selected tab; the ActionTabListener on each tab below moves the pager
		// in the other direction.
		mPager.setOnPageChangeListener(new ActionBarPageChangeListener(
				actionBar));

		mPager.setAdapter(mAdapter);

		for (SingleFragmentInfo item : tabs) {
			ActionBar.Tab tab = actionBar.newTab().setText(item.getTabCaption())
					.setTabListener(new ActionTabListener(mPager));
			actionBar.addTab(tab);
		}

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getDefaultTracker();
		ActivityStack.getInstance().addActivity(this);
	}

	/**
	 * Assigned only in the two-argument onCreate, and onStart dereferences it.
	 */
	private Tracker mGaTracker;

	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		mGaTracker.sendView(LOG);
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
