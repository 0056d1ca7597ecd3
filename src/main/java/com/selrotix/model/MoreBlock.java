/*
 * Wraps a JSON array as a ModelCollection whose element type is MoreParagraph.
 */
package com.selrotix.model;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreBlock extends ModelCollection<MoreParagraph> {
	private static final long serialVersionUID = 2666100545831838522L;

	public MoreBlock(JSONArray ja) throws JSONException {
		super(ja, MoreParagraph.class);
	}

}
