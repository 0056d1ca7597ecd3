package com.selrotix.tr.notifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads the title and text colours of the platform's notification style, so a custom
 * notification layout stays readable on both light and dark notification backgrounds.
 */
public class NotificationStyleDiscover {

	public static final String LOG = "NotificationStyleDiscover";

	private int titleColor;
	private int textColor;

	public NotificationStyleDiscover(Context context) {
		// The fallbacks suit the light notification background.
		titleColor = readTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent_Title, Color.BLACK);
		textColor = readTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent, Color.DKGRAY);
	}

	private static int readTextColor(Context context, int styleResId, int fallback) {
		TypedArray a = context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColor });
		try {
			return a.getColor(0, fallback);
		} finally {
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
