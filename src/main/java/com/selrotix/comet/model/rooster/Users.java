/*
 * Parses a "rooster.users" payload exactly as Online parses its users.
 */
package com.selrotix.comet.model.rooster;

import com.selrotix.helpers.SelrotixException;

public class Users extends Online {

	private static final long serialVersionUID = -3367696227359696402L;
	public static final String EVENT_NAME = "rooster.users";
	
	public Users(Object ev) throws SelrotixException {
		super(ev);
	}

}
