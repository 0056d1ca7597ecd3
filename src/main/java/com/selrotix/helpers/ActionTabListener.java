/*
 * Moves a ViewPager to the page whose index equals the position of the selected action bar tab;
 * reselecting or leaving a tab does nothing.
 */
package com.selrotix.helpers;

import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

public class ActionTabListener implements ActionBar.TabListener {
	public static final String LOG = "ActionTabListener";
	
	private ViewPager viewPager;
	
	public ActionTabListener(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {		
		ZLog.d(LOG, "Set current item to#: " + tab.getPosition() + ", tag: " + tab.getTag());
		// The false argument switches pages without the smooth-scroll animation.
		viewPager.setCurrentItem(tab.getPosition(), false);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
