/*
 * Builds ModelTask objects from the "data" array and keys each one by its "index" field. It also
 * updates UserDataProvider from "users_data", which this constructor requires, so a missing key
 * throws JSONException. The getters read positions relative to the current task.
 */
package com.selrotix.helpers.async.wrappers;

import android.util.SparseArray;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.model.ModelTask;
import com.selrotix.model.UserDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskViewWrapper extends GenericSuccessWrapper
{
	private SparseArray<ModelTask> tasks;
	
	public TaskViewWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		tasks = new SparseArray<ModelTask>();
		JSONObject json = response.getJsonResponse();
		JSONArray data = json.getJSONArray("data");
		UserDataProvider.updateAndGetInstance(json.getJSONArray("users_data"));
		
		JSONObject jsonTask;
		ModelTask task;
		int taskIndex;
		
		for(int i = 0; i < data.length(); i++)
		{
			jsonTask = data.getJSONObject(i);
			task = new ModelTask(jsonTask);
			taskIndex = jsonTask.getInt("index");
			// If two tasks share an index, the later one replaces the earlier one in the
			// SparseArray.
			tasks.put(taskIndex, task);
		}
	}

	public SparseArray<ModelTask> getTasks()
	{
		return tasks;
	}

	public ModelTask getCurTask()
	{
		// SparseArray.get returns null for an absent key, so each of these getters returns null
		// when the response has no task at that position, for example no previous task at -1.
		return tasks.get(0);
	}

	public ModelTask getPrevTask()
	{
		return tasks.get(-1);
	}

	public ModelTask getNextTask()
	{
		return tasks.get(1);
	}

	public ModelTask getTask(int index)
	{
		return tasks.get(index);
	}
}
