/*
 * Maps private-message kinds to their wire strings: toString gives the string and fromString
 * reverses it, returning null for any other value.
 */
package com.selrotix.comet.model.privatemessage;

public enum PrivateMessageType {

	NEW_MESSAGE("new_message"),
	TYPING("typing");
	
	private String stringRep;
	
	private PrivateMessageType(String stringRep) {
		this.stringRep = stringRep;
	}
	
	@Override
	public String toString() {
		return stringRep;
	}
	
	public static PrivateMessageType fromString(String from) {
		return from.equals("new_message") 
			? PrivateMessageType.NEW_MESSAGE
			: (from.equals("typing")
				? PrivateMessageType.TYPING
				: null
	    );
	}
	
}
