/*
 * Maps three connection states to and from lowercase strings. fromString logs unknown input as a
 * warning and returns null, and throws on a null argument.
 */
package com.selrotix.model.user;

import com.selrotix.helpers.ZLog;

public enum ModelUserConnectionStatus {
	CONNECTED("connected"),
	DISCONNECTED("disconnected"),
	AWAY("away");

	private String stringRep;

	ModelUserConnectionStatus(String stringRep) {
		this.stringRep = stringRep;
	}

	@Override
	public String toString() {
		return stringRep;
	}

	public static ModelUserConnectionStatus fromString(String from) {
		if (from.equals("connected")) return CONNECTED;
		if (from.equals("disconnected")) return DISCONNECTED;
		if (from.equals("away")) return AWAY;
		ZLog.w("ModelUserConnectionStatus", from);
		return null;
	}
}
