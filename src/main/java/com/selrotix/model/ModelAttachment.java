/*
 * Holds one attachment parsed from JSON. type, size and full are required and throw JSONException
 * if missing, thumbnail is optional and null when absent, and hash is DigestHelper.md5 of the full
 * value.
 */
package com.selrotix.model;

import com.selrotix.helpers.DigestHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelAttachment implements Serializable
{
	private static final long serialVersionUID = 8662641246860376283L;

	public static final String INTENT_KEY = "com.selrotix.model.ModelAttachment";

	private String type;
	private int size;
	private String full;
	private String thumbnail;
	private String hash;

	/**
	 * Accepts a JSONObject, or any object whose toString is JSON object text, which is parsed
	 * first.
	 */
	public ModelAttachment(final Object jsonArray) throws JSONException
	{
		final JSONObject att;
		if (!(jsonArray instanceof JSONObject))
		{
			att = new JSONObject(jsonArray.toString());
		}
		else
		{
			att = (JSONObject) jsonArray;
		}

		type = att.getString("type");
		size = att.getInt("size");
		full = att.getString("full");
		thumbnail = att.optString("thumbnail", null);
		hash = DigestHelper.md5(full);
	}

	public String getType()
	{
		return type;
	}

	public int getSize()
	{
		return size;
	}

	public String getFull()
	{
		return full;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getHash()
	{
		return hash;
	}

}
