package com.selrotix.comet.model;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse {
	
	private String result;
	private String version;
	
	/**
	 * Uses a JSONObject as is, or else parses res.toString(). A missing result or version becomes
	 * a SelrotixException.
	 */
	public AuthResponse(Object res) throws SelrotixException {
		try {
			JSONObject json = (res instanceof JSONObject)
					? (JSONObject)res
					: new JSONObject(res.toString());
			result = json.getString("result");
			version = json.getString("version");  
		} 
		catch (JSONException e) {
			ZLog.printStackTrace(e);
			throw new SelrotixException(R.string.exception_json);	
		}
	}
	
	/**
	 * Both must match exactly.
	 */
	public boolean isOk() {
		return result.equals("authorized") && version.equals("2.0");
	}
}
