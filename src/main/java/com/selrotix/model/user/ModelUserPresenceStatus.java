/*
 * Maps the two presence states to and from their string forms. fromString logs any other string as
 * a warning and returns null instead of throwing.
 */
package com.selrotix.model.user;

import com.selrotix.helpers.ZLog;

public enum ModelUserPresenceStatus {
	OBSERVING("observing"),
	ANSWERING("answering");

	private String stringRep;

	ModelUserPresenceStatus(String stringRep) {
		this.stringRep = stringRep;
	}

	@Override
	public String toString() {
		return stringRep;
	}

	public static ModelUserPresenceStatus fromString(String from) {
		if (from.equals("observing")) return OBSERVING;
		if (from.equals("answering")) return ANSWERING;
		ZLog.w("ModelUserPresenceStatus", from);
		return null;
	}
}
