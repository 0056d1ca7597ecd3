/*
 * Parses an incoming private message from a JSONObject or the string form of another object. The
 * "type" field picks which fields are read: a new message needs body, hash_id and rid and may
 * carry to, while typing reads only status, and the other group keeps its defaults. Any missing
 * field or unknown type ends as a SelrotixException. The event name is not parsed; setEventName
 * stores it and derives isReceive.
 */
package com.selrotix.comet.model.privatemessage;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveReceipt implements Serializable {
	
	private static final long serialVersionUID = 2870878334043195515L;
	
	private int from;
	private PrivateMessageType type;
	private PrivateMessageTypingStatus typingStatus;
	private String body;
	private String hash;
	protected int to;
	private int rid;
	private String eventName;
	private boolean isReceive;
	
	public ReceiveReceipt(Object resp) throws SelrotixException {
		try {
			JSONObject json = (resp instanceof JSONObject) ? (JSONObject) resp
					: new JSONObject(resp.toString());

			from = json.getInt("from");
			type = PrivateMessageType.fromString(json.getString("type"));
			// An unknown "type" gives null from fromString, which is rejected like bad JSON.
			if (type == null) throw new JSONException("Unknown type");
			switch (type) {
			case NEW_MESSAGE:
				body = json.getString("body");
				hash = json.getString("hash_id");
				// -1 marks a new message without a recipient; for typing messages to stays 0.
				to = json.optInt("to", -1);
				rid = json.getInt("rid");
				break;
			case TYPING:
				// An unknown status is not rejected; typingStatus is then null.
				typingStatus = PrivateMessageTypingStatus.fromString(json.getString("status"));
				break;
			}

		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			throw new SelrotixException(R.string.exception_json);
		}
	}

	
	public PrivateMessageType getType() {
		return type;
	}
	
	public PrivateMessageTypingStatus getTypingStatus() {
		return typingStatus;
	}

	public int getFrom() {
		return from;
	}

	public String getHash() {
		return hash;
	}

	public int getRid() {
		return rid;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setEventName(String eventName) {
		this.eventName = eventName;
		this.isReceive = eventName.equals(Receive.EVENT_NAME);
	}
	
	public String getEventName() {
		return eventName;
	}

	public boolean isReceive() {
		return isReceive;
	}
	
}
