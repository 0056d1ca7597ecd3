package com.selrotix.model.wrappers;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.tr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelUserDetailedResponseWrapper {
	
	/* FIELDS */
	private ModelUserDetailed detailedUser;

	/* METHODS */
	 
	public ModelUserDetailedResponseWrapper(JSONObject json) throws SelrotixException {
		try {
			// Expects the user under data.user. A missing key or malformed JSON becomes a
			// SelrotixException carrying the exception_json message.
			JSONObject jUser		=	json.getJSONObject("data").getJSONObject("user");
			detailedUser = new ModelUserDetailed( jUser) ; 
		} catch (JSONException e) {ZLog.printStackTrace(e); throw new SelrotixException(R.string.exception_json);}
	}

	public ModelUserDetailed getDetailedUser() {
		return detailedUser;
	}
}
