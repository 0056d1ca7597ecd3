/*
 * Parses a "rooster.update" payload into one user id and the connection status given by
 * ModelUserConnectionStatus.fromString. Parse failures are logged with the raw input and rethrown
 * as SelrotixException.
 */
package com.selrotix.comet.model.rooster;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.user.ModelUserConnectionStatus;
import com.selrotix.tr.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Update implements Serializable {

	private static final long serialVersionUID = -3367696227359696402L;
	public static final String LOG = "Update";
	public static final String EVENT_NAME = "rooster.update";
	
	private int userId;
	private ModelUserConnectionStatus connectionStatus;
	
	public Update(Object ev) throws SelrotixException {
		try {
			JSONObject json;
			// A JSONObject is used as is; any other value, such as a String, is parsed from its
			// toString text.
			if (!(ev instanceof JSONObject))
				json = new JSONObject(ev.toString());
			else
				json = (JSONObject) ev;
			// Both "id" and "status" are required; either missing raises SelrotixException.
			userId = json.getInt("id");
			connectionStatus = ModelUserConnectionStatus.fromString(json.getString("status"));
		} catch (JSONException e) {
			ZLog.d(LOG, e.getMessage() + " Json: " + ev);
			throw new SelrotixException(R.string.exception_json);
		}
		
	}
	
	public int getUserId() {
		return userId;
	}
	
	public ModelUserConnectionStatus getUserConnectionStatus() {
		return connectionStatus;
	}

}
