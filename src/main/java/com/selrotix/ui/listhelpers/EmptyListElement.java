/*
 * Holds a context and two resource ids, and renders them into the partial_empty_list layout on
 * each getView call.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.tr.R;

/**
 * The row shown in place of an empty list: an image above a text. Rows are removed by identity,
 * so equals is not overridden.
 */
public class EmptyListElement {

	private Context mContext;
	private int drawableResId;
	private int textResId;

	public EmptyListElement(Context context, int drawableResId, int textResId) {
		this.mContext = context;
		this.drawableResId = drawableResId;
		this.textResId = textResId;
	}

	/**
	 * Reuses convertView when given; the list only passes back views of empty rows.
	 */
	public View getView(View convertView, ViewGroup parent) {
		// A new view is inflated with attachToRoot false, as adapter rows require. The image and
		// text are set on every call, so a reused view always ends up showing this element's
		// content.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.partial_empty_list, parent, false);
		}

		((ImageView) view.findViewById(R.id.emptyImage)).setImageResource(drawableResId);
		((TextView) view.findViewById(R.id.emptyText)).setText(textResId);

		return view;
	}
}
