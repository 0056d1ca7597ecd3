/*
 * Builds the outgoing "private.send" event in one of two shapes chosen by constructor: a typing
 * notice with a status, or a new message with a body and a generated hash id. toJSON always writes
 * "to" and "type", then only that shape's fields. getEventName returns the static name, not the
 * eventName field.
 */
package com.selrotix.comet.model.privatemessage;

import com.selrotix.comet.model.ICometEvent;
import com.selrotix.helpers.DigestHelper;
import com.selrotix.helpers.ZLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Send implements Serializable, ICometEvent {

	private static final long serialVersionUID = -7351284272062389579L;
	
	public static String EVENT_NAME = "private.send";
	
	private int to;
	private PrivateMessageType type;
	private PrivateMessageTypingStatus typingStatus;
	private String body;
	private String hash;
	protected String eventName;
	
	public Send(int to, PrivateMessageTypingStatus status) {
		eventName = Send.EVENT_NAME;
		this.to = to;
		this.type = PrivateMessageType.TYPING;
		this.typingStatus = status;
	}
	
	public Send(int to, String body) {
		eventName = Send.EVENT_NAME;
		this.to = to;
		this.type = PrivateMessageType.NEW_MESSAGE;
		this.body = body;
		this.hash = genHashId(body);
	}
	
	public String getEventName() {
		return Send.EVENT_NAME;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("to", to);
			json.put("type", type.toString());
			
			switch (type) {
			case NEW_MESSAGE:
				json.put("body", body);	
				json.put("hash_id", hash);
				break;
				
			case TYPING:
				json.put("status", typingStatus.toString()); 
				break;
			}
			
		} 
		catch (JSONException e) {
			ZLog.printStackTrace(e);
		}
		return json;
	}
	
	/**
	 * Seconds since the epoch, an underscore, then DigestHelper.md5 of the text; at 1500999 ms the
	 * prefix is "1500_", so equal texts sent in the same second share an id.
	 */
	private String genHashId(String message) {
		String timestamp = Long.toString(System.currentTimeMillis()/1000);
		String md5 = DigestHelper.md5(message);
		return timestamp + "_" + md5;
	}
	
	public int getTo() {
		return to;
	}
	
	public String getHash() {
		return hash;
	}
	
	public String getBody() {
		return body;
	}
}
