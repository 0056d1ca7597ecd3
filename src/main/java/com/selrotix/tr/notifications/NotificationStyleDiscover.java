/*
 * The constructor picks two platform text appearances by API level and reads each one's textColor
 * once. The getters only return the stored values, so a theme change needs a new instance.
 */
package com.selrotix.tr.notifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

/**
 * Reads the title and text colours of the platform's notification style, so a custom
 * notification layout stays readable on both light and dark notification backgrounds.
 */
public class NotificationStyleDiscover {

	private int titleColor;
	private int textColor;

	public NotificationStyleDiscover(Context context) {
		// Since Lollipop notifications are light and styled by the Material notification text
		// appearances; before, they were dark and styled by the status bar ones (white title).
		// The fallbacks suit a light background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			titleColor = readTextColor(context, android.R.style.TextAppearance_Material_Notification_Title, Color.BLACK);
			textColor = readTextColor(context, android.R.style.TextAppearance_Material_Notification, Color.DKGRAY);
		} else {
			titleColor = readTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent_Title, Color.BLACK);
			textColor = readTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent, Color.DKGRAY);
		}
	}

	/**
	 * Reads the single textColor attribute of the style. If the style does not define it, getColor
	 * returns the fallback, e.g. black for the title.
	 */
	private static int readTextColor(Context context, int styleResId, int fallback) {
		TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColor });
		try {
			return a.getColor(0, fallback);
		} finally {
			// recycle hands the TypedArray back to the framework. The finally block runs it after
			// the colour has been read for the return.
			a.recycle();
		}
	}

	public int getTitleColor() {
		return titleColor;
	}

	public int getTextColor() {
		return textColor;
	}
}
