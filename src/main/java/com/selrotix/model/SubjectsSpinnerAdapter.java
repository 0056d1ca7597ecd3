/*
 * Adapts a list of subjects for a spinner. The closed spinner shows only a subject name, while
 * each drop-down row shows an icon and name from a separately set layout. Drop-down position 0 is
 * always an empty placeholder row. Each row view's tag holds a ReferenceHolder, so recycled views
 * skip repeated findViewById lookups.
 */
package com.selrotix.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.tr.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubjectsSpinnerAdapter extends ArrayAdapter<ModelSubject> {
	Context mContext;
	/**
	 * The layout inflated by getView. It must contain a TextView with id android.R.id.text1.
	 */
	int labelResourceId;
	/**
	 * Stays 0 until setDropDownViewResource is called. getDropDownView inflates it for every
	 * position above 0, so it must be set first.
	 */
	int viewResourceId;
	/**
	 * Rows are read from this list, not from ArrayAdapter's storage. The List constructors share
	 * the caller's list, and the array constructors keep a copy.
	 */
	List<ModelSubject> subjects;

	public SubjectsSpinnerAdapter(Context context, int textViewResourceId,
			List<ModelSubject> subjects) {
		super(context, textViewResourceId, subjects);
		this.subjects = subjects;
		this.mContext = context;
		this.labelResourceId = textViewResourceId;
	}

	public SubjectsSpinnerAdapter(Context context, int resource,
			int textViewResourceId, List<ModelSubject> subjects) {
		super(context, resource, textViewResourceId, subjects);
		this.subjects = subjects;
		this.mContext = context;
		this.labelResourceId = textViewResourceId;
	}

	public SubjectsSpinnerAdapter(Context context, int resource,
			int textViewResourceId, ModelSubject[] subjects) {
		super(context, resource, textViewResourceId, subjects);
		this.subjects = new ArrayList<ModelSubject>(Arrays.asList(subjects));
		this.mContext = context;
		this.labelResourceId = textViewResourceId;
	}

	public SubjectsSpinnerAdapter(Context context, int textViewResourceId,
			ModelSubject[] subjects) {
		super(context, textViewResourceId, subjects);
		this.subjects = new ArrayList<ModelSubject>(Arrays.asList(subjects));
		this.mContext = context;
		this.labelResourceId = textViewResourceId;
	}

	public SubjectsSpinnerAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.mContext = context;
		this.labelResourceId = textViewResourceId;
		this.subjects = new ArrayList<ModelSubject>();
	}

	/**
	 * With a single resource, that one layout serves both as the label view and as the source of
	 * text1.
	 */
	public SubjectsSpinnerAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
		this.labelResourceId = resource;
		this.subjects = new ArrayList<ModelSubject>();
	}

	/**
	 * Does not call super, so only this field decides the drop-down layout.
	 */
	public void setDropDownViewResource(int resource) {
		this.viewResourceId = resource;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = null;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (position == 0) {
			view = inflater.inflate(R.layout.empty_view, parent, false);
			// A null tag marks the placeholder, so the check below never treats it as a reusable
			// holder-bearing row.
			view.setTag(null);
		} else {
			ReferenceHolder refHolder = null;

			// A recycled placeholder has no tag, so it is discarded and a fresh subject row is
			// inflated.
			if (convertView == null || convertView.getTag() == null) {
				view = inflater.inflate(this.viewResourceId, parent, false);
				refHolder = new ReferenceHolder();
				refHolder.setImage((ImageView) view
						.findViewById(R.id.subjectImage));
				refHolder.setText((TextView) view
						.findViewById(R.id.subjectName));
				view.setTag(refHolder);
			} else {
				view = convertView;
				refHolder = (ReferenceHolder) view.getTag();
			}

			// Row positions index straight into subjects, so entry 0 is never shown in the
			// drop-down.
			ModelSubject subject = subjects.get(position);

			// A null entry leaves the text and image that a recycled view last showed.
			if (null != subject) {
				TextView textView = refHolder.getText();
				ImageView imageView = refHolder.getImage();
				textView.setText(subject.getName());
				imageView.setImageBitmap(subject.getIconBitmap());
			}
			if (position == 0) {
				// Hide the first row
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 0));
			}
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ReferenceHolder refHolder = null;

		// Any recycled view is assumed to carry a ReferenceHolder set by this method.
		if (convertView == null) {
			view = inflater.inflate(this.labelResourceId, parent, false);
			refHolder = new ReferenceHolder();
			refHolder.setText((TextView) view
					.findViewById(android.R.id.text1));
			view.setTag(refHolder);
		} else {
			view = convertView;
			refHolder = (ReferenceHolder) view.getTag();
		}
		// Unlike the drop-down, the closed spinner shows entry 0's name when position 0 is
		// selected.
		ModelSubject subject = subjects.get(position);
		if (null != subject) {
			TextView textView = refHolder.getText();
			textView.setText(subject.getName());
		}
		return view;
	}

	/**
	 * Caches a row's child views. The image field stays null for rows built by getView.
	 */
	private class ReferenceHolder {
		ImageView image;
		TextView text;

		public ImageView getImage() {
			return image;
		}

		public void setImage(ImageView image) {
			this.image = image;
		}

		public TextView getText() {
			return text;
		}

		public void setText(TextView text) {
			this.text = text;
		}
	}

}
