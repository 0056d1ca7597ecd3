/*
 * Builds the radial gradient background from two color resources. The stored context and
 * DeviceHelper must both be initialized first, since the radius is the screen width.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.selrotix.tr.R;

public class DrawableHelper {
	private static Context context;
	
	private static GradientDrawable bgDrawable;
	
	public static void initialize(Context appContext) {
		context = appContext;
	}

	public static Drawable getBgDrawable() {
		// Builds a new drawable on each call; the field keeps only the latest one, which
		// removeInstance drops.
		bgDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR,
				new int[] { context.getResources().getColor(R.color.gradient_start), context.getResources().getColor(R.color.gradient_end) });

		bgDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		bgDrawable.setGradientRadius(DeviceHelper.getScreenWidth());
		
		// Centered horizontally and a third of the way down.
		bgDrawable.setGradientCenter(0.5f, 0.33f);

		return bgDrawable;
	}

	public static void removeInstance() {
		bgDrawable = null;
	}

}
