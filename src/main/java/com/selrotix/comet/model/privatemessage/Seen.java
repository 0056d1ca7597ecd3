/*
 * Builds the outgoing "private.seen" event, whose payload holds only the uid given to the
 * constructor.
 */
package com.selrotix.comet.model.privatemessage;

import com.selrotix.comet.model.ICometEvent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Seen implements Serializable, ICometEvent {

	private static final long serialVersionUID = -3148049150266850646L;
	
	public static String EVENT_NAME = "private.seen";
	
	private int uid;
	
	public Seen(int uid) {
		this.uid = uid;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
		} 
		catch (JSONException e) {
			// The failure is only printed; the object, possibly without uid, is still returned.
			e.printStackTrace();
		}
		return json;
	}

	public String getEventName() {
		return Seen.EVENT_NAME;
	}
	
	public int getUid() {
		return uid;
	}
}
