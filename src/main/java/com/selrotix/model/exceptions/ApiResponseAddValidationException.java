/*
 * Builds a validation-failure exception from a response-add reply whose exception_type is
 * RESPONSE_ADD_VALIDATION (71). After the parent's checks and the code lookup, which accepts only
 * 40, every entry of the validation_errors object is copied into a string map keyed by field name.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseAddValidationException extends ApiSpecificException {
	
	private Code code;
	private Map<String, String> validationErrors;
	
	public Code getCode() {
		return code;
	}
	
	/**
	 * Returns the map built in the constructor itself, not a copy, so callers share it and can
	 * modify it.
	 */
	public Map<String, String> getValidationErrors() {
		return validationErrors;
	}

	protected ApiResponseAddValidationException(String msg) {
		super(msg);
	}
	
	public ApiResponseAddValidationException(DataResponse response) 
			throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.RESPONSE_ADD_VALIDATION, response);
		JSONObject json = response.getJsonResponse();
		int intCode = json.getInt("code");
		code = Code.fromInt(intCode);
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
		validationErrors = new HashMap<String, String>();
		// A missing validation_errors object throws a JSONException, while an empty one leaves the
		// map empty.
		JSONObject validationJson = json.getJSONObject("validation_errors");
		Iterator<String> keysIt = validationJson.keys();
		String key;
		while (keysIt.hasNext()) {
			key = keysIt.next();
			validationErrors.put(key, validationJson.getString(key));
		}
	}

	private static enum Code {
		VALIDATION(40);
		
		private int code;

		private Code(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static Code fromInt(int code) {
			for (int i = 0; i < Code.values().length; i++) {
				if (values()[i].getCode() == code) {
					return values()[i];
				}
			}
			return null;
		}
	}
}
