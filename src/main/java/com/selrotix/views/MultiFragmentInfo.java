/*
 * Holds the ordered SingleFragmentInfo pages of one tab, together with the tab's tag, title, pager
 * layout and pager view id, which MultiFragmentPagerAdapter pages through.
 */
package com.selrotix.views;

import com.selrotix.tr.MainActivity;

import java.util.ArrayList;

public class MultiFragmentInfo extends ArrayList<SingleFragmentInfo> implements MainActivity.ITabbable {
	private static final long serialVersionUID = 769957419974265930L;
	private String tag;
	private int pagerId;
	private int pagerLayout;
	private String title;
	
	public MultiFragmentInfo(String tabTag, int pagerLayout, int pagerId, String title) {
		this.tag = tabTag;
		this.pagerId = pagerId;
		this.pagerLayout = pagerLayout;
		this.title = title;
	}
	
	/**
	 * Leaves tag and title null, so getTabTag and getTitle return null for an instance built this
	 * way.
	 */
	public MultiFragmentInfo(int pagerLayout, int pagerId) {
		this.pagerLayout =  pagerLayout;
		this.pagerId = pagerId;
	}

	@Override
	public String getTabTag() {
		return this.tag;
	}
	
	public int getPagerId() {
		return pagerId;
	}

	public int getPagerLayout() {
		return pagerLayout;
	}

	public String getTitle() {
		return title;
	}

}
