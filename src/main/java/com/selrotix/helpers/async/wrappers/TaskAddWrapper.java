/*
 * Reads the "url" string and the "task_id" integer from the "data" object of a successful
 * response. Both fields are required: if either is missing, the constructor throws JSONException.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAddWrapper extends GenericSuccessWrapper
{
	private String url;
	private int taskId;
	
	public TaskAddWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		JSONObject data = response.getJsonResponse().getJSONObject("data");
		url = data.getString("url");
		taskId = data.getInt("task_id");
	}

	public String getUrl()
	{
		return url;
	}

	public int getTaskId()
	{
		return taskId;
	}
}
