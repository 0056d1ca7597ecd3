/*
 * Converts the idle and busy states to and from strings. An unknown string is logged as a warning
 * and yields null.
 */
package com.selrotix.model.user;

import com.selrotix.helpers.ZLog;

public enum ModelUserStatus {
	IDLE("idle"),
	BUSY("busy");

	private String stringRep;

	ModelUserStatus(String stringRep) {
		this.stringRep = stringRep;
	}

	@Override
	public String toString() {
		return stringRep;
	}

	public static ModelUserStatus fromString(String from) {
		if (from.equals("idle")) return IDLE;
		if (from.equals("busy")) return BUSY;
		ZLog.w("ModelUserStatus", from);
		return null;
	}
}
