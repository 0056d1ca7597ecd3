/*
 * Parses a Facebook authorization response into one of two outcomes chosen by a numeric code. Code
 * 1 gives an auth token, a user model and an fb id, while code 2 gives the set of missing field
 * names and a message. Fields for the other outcome stay null, so callers check getAuthorizeCode
 * before reading them.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.IAuthResponse;
import com.selrotix.model.ModelUserAuth;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbAuthorizeWrapper extends GenericSuccessWrapper implements IAuthResponse {
	private FacebookAuthorizeCode authorizeCode;
	private String authToken;
	private ModelUserAuth authUser;
	private String firstName;
	private Set<String> missingFieldsList;
	private String message;
	private String fbId;
	
	public enum FacebookAuthorizeCode {
		SUCCESS(1),
		MISSING_FIELDS(2);
		
		private int code;
		
		private FacebookAuthorizeCode(int code) {
			this.code = code;
		}
		
		/**
		 * Linear search over the constants; a code with no match returns null.
		 */
		public static FacebookAuthorizeCode fromInt(int code) {
			for(int i=0; i< values().length; i++) {
				if(values()[i].getCode() == code) {
					return values()[i];
				}
			}
			return null;
		}
		
		public int getCode() {
			return code;
		}
	};

	public FbAuthorizeWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException {
		super(response);

		JSONObject json = response.getJsonResponse();
		JSONObject data = json.getJSONObject("data");
		// A top-level code takes priority over one inside data; for example, code 2 at the top
		// level yields MISSING_FIELDS whatever data.code holds.
		if (json.has("code")) authorizeCode = FacebookAuthorizeCode.fromInt(json.getInt("code"));
		else authorizeCode = FacebookAuthorizeCode.fromInt(data.getInt("code"));
		switch (authorizeCode) {
			case SUCCESS:
				authToken = data.getString("auth_token");
				authUser = new ModelUserAuth(data.getJSONObject("user_data"));
				fbId = data.getJSONObject("user_data").getString("fb_id");
				break;
			case MISSING_FIELDS:
				JSONArray fieldsJArray = data.getJSONArray("missing_fields");
				// A set, so repeated field names collapse into one entry.
				missingFieldsList = new HashSet<String>();
				for(int i=0; i < fieldsJArray.length(); i++) {
					missingFieldsList.add(fieldsJArray.getString(i));
				}
				// The message is read from the top level of the response, not from data.
				message = json.getString("message");
				break;
			default:
				break;
		}	
	}

	public Set<String> getMissingFields() {
		return missingFieldsList;
	}

	public String getAuthToken() {
		return authToken;
	}

	public ModelUserAuth getAuthUser() {
		return authUser;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getMessage() {
		return message;
	}

	public FacebookAuthorizeCode getAuthorizeCode() {
		return authorizeCode;
	}

	public String getFbId() {
		return fbId;
	}

}
