/*
 * Success gate for the wrappers: it reads the boolean success flag and stops construction when it
 * is false, so a subclass constructor never parses a failed response.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;

public class GenericSuccessWrapper extends BaseWrapper {
	private boolean success;
	
	public GenericSuccessWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response.getRequest());
		success = response.getJsonResponse().getBoolean("success");
		if(!success) {
			throw new ImpossibleConstructionException("expected success");
		}
	}
}
