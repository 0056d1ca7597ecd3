/*
 * Builds the outgoing "auth" event from a user and a request id; toJSON copies the user's id,
 * gender code, nick, auth hash and avatar beside fixed client and version fields, and only logs a
 * JSONException.
 */
package com.selrotix.comet.model;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelUserAuth;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth implements Serializable, ICometEvent {
	
	private static final long serialVersionUID = -3367696227359696402L;
	
	protected final static String EVENT_NAME = "auth";
	
	private ModelUserAuth authUser;
	private int rid;
	
	public Auth(ModelUserAuth authUser, int rid) {
		this.authUser = authUser;
		this.rid = rid;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("uid", authUser.getId());
			json.put("gender", authUser.getGender().getCode());
			json.put("nick", authUser.getNick());
			json.put("auth_hash", authUser.getAuthHash());
			json.put("avatar", authUser.getAvatar());
			json.put("client", "mobile");
			// AuthResponse.isOk accepts only a reply whose version is likewise "2.0".
			json.put("version", "2.0");
			json.put("rid", rid);
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
		}
		return json;
	}

	public String getEventName() {
		return Auth.EVENT_NAME;
	}

}
