/*
 * Registered on a ViewPager, this listener passes each newly selected page index unchanged to the
 * action bar's navigation selection.
 */
package com.selrotix.ui;

import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

/**
 * Selects the action bar tab of the page swiped to; ActionTabListener does the reverse. Each tab's
 * position must equal the index of its pager page.
 */
public class ActionBarPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	private ActionBar actionBar;

	public ActionBarPageChangeListener(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	public void onPageSelected(int position) {
		// Swiping to page 2 selects the tab at position 2.
		actionBar.setSelectedNavigationItem(position);
	}
}
