/*
 * Holds a task id and a request id for a join request; toJSON writes them as "task_id" and "rid"
 * and returns the object even after logging a JSONException.
 */
package com.selrotix.comet.model;

import com.selrotix.helpers.ZLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FastTaskJoin implements Serializable {
	
	public static final String EV_JOIN = "fast_task_join";
	public static final String LOG = "FastTaskJoin";
	
	private static final long serialVersionUID = -3367696227359696402L;
	
	private int taskId;
	private int rid;
	
	public FastTaskJoin(int taskId, int rid) {
		this.taskId = taskId;
		this.rid = rid;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("rid", rid);
			json.put("task_id", taskId);
		} 
		catch (JSONException e) {
			ZLog.e(LOG, "impossible to be here");
		}
		return json;
	}

}
