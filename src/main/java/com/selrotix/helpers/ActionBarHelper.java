/*
 * Two static overloads pass a title, either a string resource id or text, straight to
 * Activity.setTitle. Neither keeps any state.
 */
package com.selrotix.helpers;

import android.app.Activity;

/**
 * Sets screen titles. The Sherlock activities pass a title change on to their action bar, so any
 * of them may be given here.
 */
public class ActionBarHelper {

	public static void setTitle(Activity activity, int titleResId) {
		activity.setTitle(titleResId);
	}

	public static void setTitle(Activity activity, CharSequence title) {
		activity.setTitle(title);
	}
}
