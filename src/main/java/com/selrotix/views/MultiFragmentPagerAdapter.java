/*
 * Serves one fragment per entry of a MultiFragmentInfo to a state-saving pager. Each fragment is
 * created lazily from the entry's class name and arguments, then cached in a fixed array and on
 * the entry itself.
 */
package com.selrotix.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MultiFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private MultiFragmentInfo multiTabInfo;
	private SherlockFragment[] fragments;
	private SherlockFragmentActivity activity;

	public MultiFragmentPagerAdapter(SherlockFragmentActivity activity, FragmentManager fm, MultiFragmentInfo multiTabInfo) {
		super(fm);
		this.multiTabInfo = multiTabInfo;
		this.activity = activity;
		// The cache is sized once, from the number of pages present at construction.
		fragments = new SherlockFragment[multiTabInfo.size()];
	}

	@Override
	public Fragment getItem(int index) {
		if (index > fragments.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		SherlockFragment f;
		// A cached instance is handed back, so each position keeps one fragment instance for this
		// adapter's lifetime.
		if (fragments[index] != null) {
			f = fragments[index];
		} else {
			SingleFragmentInfo info = multiTabInfo.get(index);
			fragments[index] = (SherlockFragment) SherlockFragment.instantiate(activity, info.clss.getName(), info.args);
			// Also stores the fragment on the info entry, so code holding the MultiFragmentInfo
			// can reach the live fragment.
			multiTabInfo.get(index).fragment = fragments[index];
			f = fragments[index];
		}
		return f;
	}

	@Override
	public int getCount() {
		return multiTabInfo.size();
	}

}
