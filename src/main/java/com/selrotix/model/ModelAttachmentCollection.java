/*
 * Builds a list of ModelAttachment from a JSONArray or its text, one per element in order. Any
 * element that fails to parse aborts the whole constructor with JSONException.
 */
package com.selrotix.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelAttachmentCollection extends ArrayList<ModelAttachment>
{
	private static final long serialVersionUID = -6299673428433324439L;

	public ModelAttachmentCollection(final Object jsonArray) throws JSONException
	{
		final JSONArray atts;
		if (!(jsonArray instanceof JSONArray))
		{
			atts = new JSONArray(jsonArray.toString());
		}
		else
		{
			atts = (JSONArray) jsonArray;
		}

		for (int i = 0; i < atts.length(); i++)
		{
			add(new ModelAttachment(atts.get(i)));
		}
	}
}
