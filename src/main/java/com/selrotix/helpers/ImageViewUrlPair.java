/*
 * Pairs an image view with a URL string; the fields are protected, so subclasses can read or
 * change them.
 */
package com.selrotix.helpers;

import android.widget.ImageView;

public class ImageViewUrlPair {
	protected ImageView image;
	protected String url;

	public ImageViewUrlPair(ImageView imageView, String url) {
		image = imageView;
		this.url = url;
	}

	public ImageView getImageView() {
		return image;
	}

	public String getUrl() {
		return url;
	}
}
