/*
 * Buddy-invite result; it only exists once GenericSuccessWrapper has confirmed that success is
 * true.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;

public class BuddyInviteWrapper extends GenericSuccessWrapper {

	public BuddyInviteWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
	}
}
