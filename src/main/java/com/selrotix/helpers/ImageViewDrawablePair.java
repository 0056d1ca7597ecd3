/*
 * Immutable pair of an image view and a drawable, so the two can be passed on as one object.
 */
package com.selrotix.helpers;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewDrawablePair {
	private ImageView image;
	private Drawable draw;

	public ImageViewDrawablePair(ImageView imageView, Drawable draw) {
		image = imageView;
		this.draw = draw;
	}

	public ImageView getImageView() {
		return image;
	}

	public Drawable getDrawable() {
		return draw;
	}
}
