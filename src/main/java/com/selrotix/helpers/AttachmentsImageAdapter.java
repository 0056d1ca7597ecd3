/*
 * Shows a list of image URLs as 100 by 100 pixel, center-cropped ImageViews, handing each new view
 * and its URL to a fetch spawner for loading.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Vector;

public class AttachmentsImageAdapter extends BaseAdapter
{
	private Context mContext;
	private Vector<String> attUrlsArray = new Vector<String>();
	
	public AttachmentsImageAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return attUrlsArray.size();
	}

	public Object getItem(int position) {
		return attUrlsArray.get(position);
	}

	public long getItemId(int position)
	{
		// Every item reports the same id, 0.
		return 0;
	}
	
	public void addAtt(String url) {
		attUrlsArray.add(url);
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh ImageView is made on every call and convertView is not reused; the spawner is
		// then told to fetch at once.
		ImageView imageView = new ImageView(mContext);
		DrawablesFetchTaskSpawner.enqueue(new ImageViewUrlPair(imageView, attUrlsArray.get(position)));
		DrawablesFetchTaskSpawner.forceFetch();
		
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
		return imageView;
	}
}
