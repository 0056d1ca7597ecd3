/*
 * Base for exceptions decoded from a failed API reply. Each subclass must call its reply
 * constructor first. That constructor refuses replies flagged as successful and replies whose
 * exception_type differs from the subclass's ExceptionType code, so the subclass can read its own
 * code field knowing the reply belongs to it.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiSpecificException extends ApiException {

	protected ApiSpecificException(String msg) {
		super(msg);
	}

	protected ApiSpecificException(ExceptionType exceptionType, DataResponse response) 
			throws JSONException, ImpossibleConstructionException {
		super(exceptionType);
		JSONObject json = response.getJsonResponse();
		boolean success = json.getBoolean("success");
		if (success) {
			throw new ImpossibleConstructionException("unexpected success");
		}
		int exceptionTypeCode = json.getInt("exception_type");
		// For example, a SEARCH subclass passes only when exception_type is 20.
		if (exceptionTypeCode != this.getExceptionType().getCode()) {
			throw new ImpossibleConstructionException(
					"Encountered invalid exception type: " 
					+ exceptionTypeCode 
					+ ", instead of: " 
					+ this.getExceptionType().getCode());
		}
	}
	
}
