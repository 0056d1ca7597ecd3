/*
 * Config result: after the success check, it holds the entire parsed response JSON, not just its
 * data section, for callers.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigWrapper extends GenericSuccessWrapper {
	private JSONObject json;
	
	public ConfigWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
		this.json = response.getJsonResponse();
	}

	public JSONObject getJson() {
		return json;
	}

}
