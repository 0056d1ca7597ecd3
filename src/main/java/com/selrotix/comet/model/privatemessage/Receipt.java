/*
 * A parsed "private.receipt" message that adds a getter for the recipient, which ReceiveReceipt
 * sets to -1 when a new message has no "to".
 */
package com.selrotix.comet.model.privatemessage;

import com.selrotix.helpers.SelrotixException;

public class Receipt extends ReceiveReceipt {
	
	private static final long serialVersionUID = 8809924516461783442L;
	public static final String EVENT_NAME = "private.receipt";
	
	public Receipt(Object resp) throws SelrotixException {
		super(resp);
	}
	
	public int getTo() {
		return to;
	}
	
}
