/*
 * Runs the base-class handling of a successful response, then keeps the whole JSON body unparsed
 * so callers can read it through getResponse.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticDataWrapper extends GenericSuccessWrapper
{
	private JSONObject response;
	
	public StaticDataWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		this.response = response.getJsonResponse();
	}
	
	public JSONObject getResponse()
	{
		return response;
	}
}
