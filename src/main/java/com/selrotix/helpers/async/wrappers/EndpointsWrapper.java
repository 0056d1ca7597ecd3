/*
 * Builds a map from each RouterAction to its URL, read from data.actions in the response after the
 * success check.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.RequestsRouter.RouterAction;
import com.selrotix.helpers.async.DataResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointsWrapper extends GenericSuccessWrapper {
	private Map<RouterAction, String> endpoints = new HashMap<RouterAction, String>();
	
	public EndpointsWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
		JSONObject actions = response.getJsonResponse().getJSONObject("data").getJSONObject("actions");
		// Every action needs an entry under its action string with a url field; otherwise
		// getJSONObject or getString throws JSONException and no wrapper is built.
		for(RouterAction action: RouterAction.values()) {
			String actionString = action.getActionString();
			String url = actions.getJSONObject(actionString).getString("url");	
			endpoints.put(action, url);

		}
	}

	public Map<RouterAction, String> getEndpoints() {
		return endpoints;
	}
	
}
