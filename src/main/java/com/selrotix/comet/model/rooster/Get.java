/*
 * Builds the payload for the "rooster.get" event: user ids are held in a list, and toJSON writes
 * them as an array under "id", so ids 4 and 9 give {"id":[4,9]}.
 */
package com.selrotix.comet.model.rooster;

import com.selrotix.helpers.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Get implements Serializable{

	private static final long serialVersionUID = -3367696227359696402L;
	public static final String EV_ASK = "rooster.get";
	public static final String LOG = "AskAboutUser";

	private List<Integer> uids = new ArrayList<Integer>();

	public Get(int uid) {
		uids.add(uid);
	}
	
	public Get(List<Integer> uidList) {
		// Copies the given list, so later changes to uidList do not alter this request.
		uids = new ArrayList<Integer>(uidList);
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			JSONArray uidsJson = new JSONArray(uids);
			json.put("id", uidsJson);
		} catch (JSONException e) {
			ZLog.e(LOG, "impossible to be here");
		}
		return json;
	}


}
