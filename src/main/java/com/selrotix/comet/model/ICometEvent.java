/*
 * Contract for outgoing events: a JSON payload and the name it is sent under.
 */
package com.selrotix.comet.model;

import org.json.JSONObject;

public interface ICometEvent {

	public JSONObject toJSON();
	public String getEventName();
	
}
