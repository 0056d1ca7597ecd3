/*
 * Loads avatar drawables in the background for each view and URL pair, then posts the outcome to
 * that view's own handler as a message with what set to 1 and an AvatarResult. Decoded drawables
 * are kept in a static map keyed by URL, so later tasks reuse them.
 */
package com.selrotix.helpers;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;

import com.selrotix.ui.AvatarView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AvatarsFetchTask extends AsyncTask<AvatarViewUrlPair, Integer, Void> {
	public static final String LOG = "AvatarsFetchTask";
	/**
	 * Shared by every task and never emptied; failed loads are not stored, so a failing URL is
	 * tried again on its next request.
	 */
	private static Map<String, Drawable> cache = new HashMap<String, Drawable>();
	
	protected Void doInBackground(AvatarViewUrlPair... elems) {
		for (AvatarViewUrlPair e : elems) {
			AvatarView v = e.getAvatarView();
			AvatarResult toSend = null;
			if (cache.containsKey(e.getUrl())) {
				toSend = new AvatarResult(
						e.getUrl().toString(),
						cache.get(e.getUrl().toString()),
						null);
			} else {
				try {
					URL url = new URL(e.getUrl());
					InputStream is = (InputStream)url.getContent();
					Drawable d = Drawable.createFromStream(is, "src");
					cache.put(e.getUrl(), d);
					toSend = new AvatarResult(url.toString(), d, null);
					ZLog.d(LOG, "Loaded URL: " + e.getUrl());
				} catch (MalformedURLException ex) {
					ZLog.d(LOG, "Malformed URL: " + e.getUrl());
					toSend = new AvatarResult(e.getUrl().toString(), null, ex);
				} catch (IOException ex) {
					ZLog.d(LOG, "I/O exception: " + e.getUrl());
					toSend = new AvatarResult(e.getUrl().toString(), null, ex);
				}
			}
			// The message targets the view's handler, so the result is handled on that handler's
			// thread rather than this background one.
			Message msg = Message.obtain(v.getHandler(), 1, toSend);
			v.getHandler().sendMessage(msg);
		}
		return null;
	}
}
