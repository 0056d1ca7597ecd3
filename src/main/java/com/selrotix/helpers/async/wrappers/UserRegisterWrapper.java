/*
 * Reads "auth_token" and "user_data" from a successful registration, the same way as
 * UserAuthorizeWrapper, but does not implement IAuthResponse and has no getFbId. A missing field
 * throws JSONException out of the constructor.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.model.ModelUserAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterWrapper extends GenericSuccessWrapper
{	
	private String authToken;
	private ModelUserAuth authUser;
	public UserRegisterWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		JSONObject data = response.getJsonResponse().getJSONObject("data");
		this.authToken = data.getString("auth_token");
		this.authUser = new ModelUserAuth(data.getJSONObject("user_data"));
	}
	public String getAuthToken()
	{
		return authToken;
	}
	public ModelUserAuth getAuthUser()
	{
		return authUser;
	}
}
