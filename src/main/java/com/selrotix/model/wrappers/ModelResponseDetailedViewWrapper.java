/*
 * Holds a response's raw HTML content, with its TeX markers, together with its formatted forms and
 * display flags for a detailed view. The raw content is read once at construction. The formatted
 * string is set from outside, taken from a Spanned, or built lazily through TeXImageGetter on the
 * first request.
 */
package com.selrotix.model.wrappers;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.selrotix.model.ModelResponse;
import com.selrotix.ui.ShrinkingTextView;

public class ModelResponseDetailedViewWrapper implements TexTaskLoader.TexLoadable {
	
	/* LOG */
	public static final String LOG = "ModelResponseDetailedViewWrapper";
	
	/* CONSTS */
	public static final int CONTENT_MAX_LENGTH 	= 600;
	public static final int CONTENT_MAX_LINES 	= 20;
	
	/* INTERFACE METHODS */
		
	@Override
	public void setContentFormatted(String contentFormatted) {
		this.contentFormatted = contentFormatted;
	}
	
	@Override
	public String getContentFormatted() {
		// The lazy build runs Html.fromHtml with the TeX image getter, which reads each image over
		// the network, so the first call can block. Later calls reuse the cached plain string,
		// which has lost its spans.
		if(contentFormatted==null)
			contentFormatted = Html.fromHtml(nonTexContentFull, new TeXImageGetter(context), null).toString();
		return contentFormatted;
	}
	
	/* FIELDS */
	
	private Context context;
	
	private String nonTexContentFull;
	private String contentFormatted = null;
	private boolean isCut = false;
	private Spanned spannedFormatted;
	
	private ShrinkingTextView shrinkingTextView;
	private boolean isReady = false;
	
	/* METHODS */
		
	public ModelResponseDetailedViewWrapper(ModelResponse response, Context context) {
		super();
		this.context = context;
		nonTexContentFull = response.getContent();
	}
	
	public boolean isCut() {
		return isCut;
	}

	public Spanned getSpannedFormatted() {
		return spannedFormatted;
	}

	public void setSpannedFormatted(Spanned spannedFormatted) {
		this.spannedFormatted = spannedFormatted;
		// Keeps the plain string in step, so getContentFormatted then returns it without
		// rebuilding.
		contentFormatted = spannedFormatted.toString();
	}

	public ShrinkingTextView getShrinkingTextView() {
		return shrinkingTextView;
	}

	public void setShrinkingTextView(ShrinkingTextView shrinkingTextView) {
		this.shrinkingTextView = shrinkingTextView;
	}

	public boolean isReady() {
		return isReady;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public void setCut(boolean isCut) {
		this.isCut = isCut;
	}

	@Override
	public String getContent() {
		return nonTexContentFull;
	}
}
