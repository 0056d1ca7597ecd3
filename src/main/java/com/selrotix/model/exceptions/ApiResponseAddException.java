/*
 * Builds an exception from a failed response-add reply. The parent constructor rejects replies
 * whose success is true or whose exception_type is not RESPONSE_ADD (70). Only after those checks
 * is code read, so a missing code field surfaces as a JSONException at that point.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiResponseAddException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiResponseAddException(String msg) {
		super(msg);
	}
	
	public ApiResponseAddException(DataResponse response) 
			throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.RESPONSE_ADD, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
	}

	private static enum Code {
		NO_TICKET(10),
		MISSING_TASK(20),
		CANNOT_SOLVE_TWICE(30),
		NO_GOOD_SCHOOL_TASK(100),
		INTERNAL(500),
		ACTION_FLOW(501);
		
		private int code;

		private Code(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * The codes are sparse (10, 20, 30, 100, 500, 501), so a value between them, such as 40,
		 * returns null.
		 */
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
