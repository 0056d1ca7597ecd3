/*
 * Outcome of loading one avatar URL: a drawable on success, or the caught exception with a null
 * drawable; isOk depends only on the exception being null.
 */
package com.selrotix.helpers;

import android.graphics.drawable.Drawable;

public class AvatarResult {
	private String url;
	private Drawable drawable;
	private Exception exception;
	
	public AvatarResult(String url, Drawable drawable, Exception exception) {
		this.url = url;
		this.drawable = drawable;
		this.exception = exception;
	}
	
	public boolean isOk() {
		return exception == null;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public String getUrl() {
		return url;
	}

}
