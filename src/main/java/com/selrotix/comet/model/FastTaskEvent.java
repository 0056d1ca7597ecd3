/*
 * Wraps message text as a "new_post" payload: toJSON writes a fixed "type" and the constructor's
 * content as "body", and it logs rather than throws any JSONException.
 */
package com.selrotix.comet.model;

import com.selrotix.helpers.ZLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FastTaskEvent implements Serializable {
	
	public static final String EV_SEND = "fast_task_event";
	public static final String LOG = "FastTaskEvent";
	
	private static final long serialVersionUID = -3367696227359696402L;
	
	private String content;
	
	public FastTaskEvent(String content) {
		this.content = content;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "new_post");
			// A null content leaves "body" out, as put with a null value removes the key.
			json.put("body", content);
		} 
		catch (JSONException e) {
			ZLog.e(LOG, "impossible to be here");
		}
		return json;
	}

}
