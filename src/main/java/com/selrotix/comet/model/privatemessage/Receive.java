/*
 * A parsed "private.receive" message; ReceiveReceipt does all parsing, and setEventName with this
 * name makes isReceive true.
 */
package com.selrotix.comet.model.privatemessage;

import com.selrotix.helpers.SelrotixException;

public class Receive extends ReceiveReceipt { 

	private static final long serialVersionUID = 4794606770540543579L;
	public static final String EVENT_NAME = "private.receive";
	
	public Receive(Object resp) throws SelrotixException {
		super(resp);
	}
	
}
