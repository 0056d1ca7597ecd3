/*
 * Reads the auth token and the "user_data" object of a successful login into a ModelUserAuth, and
 * exposes both through IAuthResponse. Both are required, so after construction authUser is never
 * null. getFbId simply returns authUser's value.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.IAuthResponse;
import com.selrotix.model.ModelUserAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthorizeWrapper extends GenericSuccessWrapper implements IAuthResponse
{
	private String authToken;
	private ModelUserAuth authUser;
	
	public UserAuthorizeWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		JSONObject data = response.getJsonResponse().getJSONObject("data");
		authToken = data.getString("auth_token");
		authUser = new ModelUserAuth(data.getJSONObject("user_data"));
	}

	@Override
	public String getAuthToken()
	{
		return authToken;
	}

	@Override
	public ModelUserAuth getAuthUser()
	{
		return authUser;
	}

	@Override
	public String getFbId()
	{
		return authUser.getFbId();
	}
}
