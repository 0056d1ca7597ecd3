/*
 * Chats result: after the parent's success check, it keeps the whole parsed JSON response,
 * unfiltered, for callers to read through getResponse.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsMobileWrapper extends GenericSuccessWrapper {
	private JSONObject response;

	public ChatsMobileWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
		this.response = response.getJsonResponse();
	}

	public JSONObject getResponse() {
		return response;
	}
}
