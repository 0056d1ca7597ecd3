/*
 * Subclasses inherit a context, one LayoutInflater fetched once in the constructor, and the
 * empty-row rendering. They supply the other row methods of GetViewForPaginableList.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrotix.helpers.GetViewForPaginableList;

/**
 * Base of the list fillers: keeps the context and an inflater, and renders the empty-list row.
 */
public abstract class BaseViewFiller implements GetViewForPaginableList {

	protected Context mContext;
	protected LayoutInflater inflater;

	public BaseViewFiller(Context context) {
		this.mContext = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getEmptyView(View convertView, ViewGroup parent, Object emptyElement) {
		// The empty element must be an EmptyListElement. Anything else throws ClassCastException
		// here.
		return ((EmptyListElement) emptyElement).getView(convertView, parent);
	}
}
