/*
 * Loads drawables from URLs on a background thread and sets each one on its ImageView on the UI
 * thread. Results are kept in a static URL-keyed cache that every task shares.
 */
package com.selrotix.helpers;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawablesFetchTask extends AsyncTask<ImageViewUrlPair, Integer, List<ImageViewDrawablePair>> {
	public static final String LOG = "DrawablesFetchTask";
	
	/**
	 * Static, so a URL loaded by one task is reused by later tasks for the life of the process.
	 */
	private static Map<String, Drawable> cache = new HashMap<String, Drawable>();
	
	@Override
	protected List<ImageViewDrawablePair> doInBackground(ImageViewUrlPair... elements) {
		List<ImageViewDrawablePair> drawablesDone = new ArrayList<ImageViewDrawablePair>();

		for (ImageViewUrlPair element : elements) {
			Drawable drawable = null;
			
			// The cache is keyed by the exact URL string, so two spellings of one address are
			// fetched separately.
			if (cache.containsKey(element.getUrl())) {
				drawablesDone.add(new ImageViewDrawablePair(element.getImageView(), cache.get(element.getUrl())));
			}
			else {
				// If the URL is malformed or reading fails, nothing is cached, so a later task
				// tries that URL again.
				try {
					URL url = new URL(element.getUrl());
					InputStream is = (InputStream)url.getContent();

					drawable = Drawable.createFromStream(is, "src");
					
					cache.put(element.getUrl(), drawable);
				} catch (MalformedURLException e) {
					ZLog.d(LOG, "Malformed URL: " + element.getUrl());
				} catch (IOException e) {
					ZLog.d(LOG, "I/O exception: " + element.getUrl());
				}

				// The pair is kept even when drawable is null; onPostExecute skips it, so the view
				// keeps its current image.
				drawablesDone.add(new ImageViewDrawablePair(element.getImageView(), drawable));
			}
		}

		return drawablesDone;
	}

	@Override
	protected void onPostExecute(List<ImageViewDrawablePair> entries) {
		for (ImageViewDrawablePair entry : entries)
			if (entry.getDrawable() != null)
				entry.getImageView().setImageDrawable(entry.getDrawable());
	}
}
