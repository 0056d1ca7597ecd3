/*
 * Names the four ways task-view pages are fetched, each with a lowercase string form used by both
 * toString and fromString.
 */
package com.selrotix.model.taskview;

import com.selrotix.helpers.ZLog;

public enum TaskViewFetchMode {
	SINGLE("single"),
	BOTH  ("both"),
	PREV  ("prev"),
	NEXT  ("next");
	
	private String stringRep;
	
	private TaskViewFetchMode(String stringRep) {
		this.stringRep = stringRep;
	}
	
	@Override
	public String toString() {
		return stringRep;
	}
	
	/**
	 * Returns null and logs a warning for an unrecognised string; a null argument throws
	 * NullPointerException.
	 */
	public static TaskViewFetchMode fromString(String from) {
		TaskViewFetchMode mode = null;
		if (from.equals("single")) mode = SINGLE;
		else if (from.equals("both")) mode = BOTH;
		else if (from.equals("prev")) mode = PREV;
		else if (from.equals("next")) mode = NEXT;
		else ZLog.w("TaskViewFetchMode", from);
		return mode;
	}
}
