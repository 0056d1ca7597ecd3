/*
 * Parses an incoming presence message into a task id read from "id" and a ModelTaskUsersCollection
 * built from the "presence" array. The getters only return what the constructor stored.
 */
package com.selrotix.comet.model.presence;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelTaskUsersCollection;
import com.selrotix.tr.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Presence implements Serializable {

	private static final long serialVersionUID = -3367696227359696402L;

	private int taskId;
	private ModelTaskUsersCollection taskUsers;

	/**
	 * Takes a JSONObject or parses the string form. A missing or mistyped field becomes a
	 * SelrotixException.
	 */
	public Presence(Object resp) throws SelrotixException {
		try {
			// A null resp fails here with a NullPointerException rather than a SelrotixException,
			// since only JSONException is caught.
			JSONObject json = (resp instanceof JSONObject) ? (JSONObject) resp
					: new JSONObject(resp.toString());

			taskId = json.getInt("id");
			taskUsers = new ModelTaskUsersCollection(
					json.getJSONArray("presence"));

		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			throw new SelrotixException(R.string.exception_json);
		}
	}

	public ModelTaskUsersCollection getTaskUsers() {
		return taskUsers;
	}

	public int getTaskId() {
		return taskId;
	}
}
