/*
 * Describes one tab page: its tag and caption, the fragment class to instantiate with its argument
 * Bundle, and a slot for the fragment once created.
 */
package com.selrotix.views;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.selrotix.tr.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SingleFragmentInfo implements MainActivity.ITabbable {
	public final String tag;
	public final Class<?> clss;
	public final Bundle args;
	public SherlockFragment fragment;
	public String tabCaption;

	public SingleFragmentInfo(String tag, Class<?> clazz, Bundle args, String tabCaption) {
		this.tag = tag;
		this.clss = clazz;
		this.args = args;
		this.tabCaption = tabCaption;
	}

	@Override
	public Iterator<SingleFragmentInfo> iterator() {
		List<SingleFragmentInfo> list = new ArrayList<SingleFragmentInfo>();
		list.add(this);
		return list.iterator();
	}

	@Override
	public String getTabTag() {
		return tag;
	}

	public String getTabCaption() {
		return tabCaption;
	}
}
