/*
 * Builds the row views of a paginated list, one method per row kind: header, default, three
 * additional kinds and the empty placeholder. Each method gets the view to reuse, the parent and
 * the row's item.
 */
package com.selrotix.helpers;

import android.view.View;
import android.view.ViewGroup;

public interface GetViewForPaginableList {
	
	public View getSeparatorView(View separatorView, ViewGroup parent, Object separator);
	
	public View getDefaultView(View convertView, ViewGroup parent, Object item);
	
	public View getAdditionalView(View convertView, ViewGroup parent, Object item);
	
	public View getAdditionalView2(View convertView, ViewGroup parent, Object item);
	
	public View getAdditionalView3(View convertView, ViewGroup parent, Object item);
	
	public View getEmptyView(View convertView, ViewGroup parent, Object item);

}
