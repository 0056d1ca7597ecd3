/*
 * Facebook registration result implementing IAuthResponse: after the success check, it reads the
 * auth token from data and builds the user model and fb id from data.user_data.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.IAuthResponse;
import com.selrotix.model.ModelUserAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class FbRegisterWrapper extends GenericSuccessWrapper implements IAuthResponse {
	private String authToken;
	private ModelUserAuth authUser;
	private String fbId;

	public FbRegisterWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);
		
		// Every key here is required, and any missing one throws JSONException, whereas in
		// FbAuthorizeWrapper the code decides which keys are read.
		JSONObject data = response.getJsonResponse().getJSONObject("data");
		authToken = data.getString("auth_token");
		authUser = new ModelUserAuth(data.getJSONObject("user_data"));
		fbId = data.getJSONObject("user_data").getString("fb_id");
	}

	@Override
	public String getAuthToken() {
		return authToken;
	}

	@Override
	public ModelUserAuth getAuthUser() {
		return authUser;
	}

	public String getFbId() {
		return fbId;
	}
}
