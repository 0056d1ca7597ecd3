/*
 * Reads the "message" string and the "diff" integer from the "data" object of a successful
 * response. Both are required: if either is missing, the constructor throws JSONException.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRespondWrapper extends GenericSuccessWrapper
{
	private String message;
	private int diff;
	
	public TaskRespondWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		JSONObject data = response.getJsonResponse().getJSONObject("data");
		this.message = data.getString("message");
		this.diff = data.getInt("diff");
	}

	public String getMessage()
	{
		return message;
	}

	public int getDiff()
	{
		return diff;
	}
}
