/*
 * Facebook merge result: after the success check, it builds the user model from data.user_data and
 * takes fb_id from that same object; unlike registration, it reads no auth token.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.model.ModelUserAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class FbMergeWrapper extends GenericSuccessWrapper {
	private ModelUserAuth authUser;
	private String fbId;
	
	public FbMergeWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
		
		JSONObject json = response.getJsonResponse();
		authUser = new ModelUserAuth(json.getJSONObject("data").getJSONObject("user_data"));
		fbId = json.getJSONObject("data").getJSONObject("user_data").getString("fb_id");
	}

	public ModelUserAuth getAuthUser() {
		return authUser;
	}

	public String getFbId() {
		return fbId;
	}

}
