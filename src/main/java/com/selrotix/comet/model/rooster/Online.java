/*
 * Turns a "rooster.online" payload, a JSON array of user objects, into a list of ModelUserOnline,
 * one per element in array order; Users reuses this parsing.
 */
package com.selrotix.comet.model.rooster;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelUserOnline;
import com.selrotix.tr.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Online implements Serializable{
	
	private static final long serialVersionUID = -3367696227359696402L;
	public static final String LOG = "Online";
	public static final String EVENT_NAME = "rooster.online";
	
	protected List<ModelUserOnline> users = new ArrayList<ModelUserOnline>();
	
	/**
	 * Takes a JSONArray as is, or parses ev.toString(); ev must not be null. Any parse error
	 * becomes a SelrotixException.
	 */
	public Online(Object ev) throws SelrotixException {
		try {
			JSONArray json;
			if (!(ev instanceof JSONArray))
				json = new JSONArray(ev.toString());
			else
				json = (JSONArray) ev;
			// An element that is not a JSON object, or that ModelUserOnline rejects with a
			// JSONException, aborts the whole parse, so no partial list survives.
			for (int i = 0; i < json.length(); i++) {
				ZLog.d(LOG, "Trying to update user " + i);
				users.add(new ModelUserOnline(json.getJSONObject(i)));
			}
		} catch (JSONException e) {
			ZLog.d(LOG, e.getMessage() + " Json: " + ev);
			throw new SelrotixException(R.string.exception_json);
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<ModelUserOnline> getUsers() {
		return users;
	}
	
}
