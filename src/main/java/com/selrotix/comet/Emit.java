/*
 * Holds one outgoing event name, JSON payload and optional acknowledge callback until the
 * EmitQueue thread sends it. ack stays null with the two-argument constructor.
 */
package com.selrotix.comet;

import io.socket.IOAcknowledge;

import org.json.JSONObject;

public class Emit {
	private String event = null;
	private IOAcknowledge ack = null;
	private JSONObject data = null;
	
	public Emit(String event, JSONObject data) {
		this.event = event;
		this.data = data;
	}
	
	public Emit(String event, JSONObject data, IOAcknowledge ack) {
		this(event, data);
		this.ack = ack;
	}
	
	public String getEvent() {
		return event;
	}
	
	public JSONObject getData() {
		return data;
	}

	public IOAcknowledge getAck() {
		return ack;
	}
}
