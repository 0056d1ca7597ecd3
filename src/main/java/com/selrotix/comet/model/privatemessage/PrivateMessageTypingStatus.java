/*
 * Maps typing states to the wire strings "start" and "stop"; fromString reverses toString, returns
 * null for any other string and throws on null.
 */
package com.selrotix.comet.model.privatemessage;

public enum PrivateMessageTypingStatus {

	START("start"),
	STOP("stop");
	
	private String stringRep;
	
	private PrivateMessageTypingStatus(String stringRep) {
		this.stringRep = stringRep;
	}
	
	@Override
	public String toString() {
		return stringRep;
	}
	
	public static PrivateMessageTypingStatus fromString(String from) {
		return from.equals("start") 
			? PrivateMessageTypingStatus.START
			: (from.equals("stop")
				? PrivateMessageTypingStatus.STOP
				: null
	    );
	}
	
}
