/*
 * Builds a validation-failure exception from a task-add reply whose exception_type is
 * TASK_ADD_VALIDATION (161). After the parent's checks, the code must be 10, the only Code
 * constant. Each key of the validation_errors object is then copied, with its string value, into a
 * map.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTaskAddValidationException extends ApiSpecificException {
	
	private Code code;
	private Map<String, String> validationErrors;
	
	public Code getCode() {
		return code;
	}
	
	/**
	 * Hands out the constructor's map itself rather than a copy.
	 */
	public Map<String, String> getValidationErrors() {
		return validationErrors;
	}

	protected ApiTaskAddValidationException(String msg) {
		super(msg);
	}
	
	public ApiTaskAddValidationException(DataResponse response) 
			throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.TASK_ADD_VALIDATION, response);
		JSONObject json = response.getJsonResponse();
		int intCode = json.getInt("code");
		code = Code.fromInt(intCode);
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
		// The map is filled only after the code check, so a bad code throws before
		// validation_errors is read. A missing validation_errors object throws a JSONException.
		validationErrors = new HashMap<String, String>();
		JSONObject validationJson = json.getJSONObject("validation_errors");
		Iterator<String> keysIt = validationJson.keys();
		String key;
		while (keysIt.hasNext()) {
			key = keysIt.next();
			validationErrors.put(key, validationJson.getString(key));
		}
	}

	private static enum Code {
		VALIDATION(10);
		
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
