/*
 * Buddy-accept result; it adds nothing beyond GenericSuccessWrapper's check that success is true.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;

public class BuddyAcceptWrapper extends GenericSuccessWrapper {
	public BuddyAcceptWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
	}
}
