/*
 * Builds an exception from a failed task-add reply after the parent constructor has verified that
 * success is false and exception_type is TASK_ADD (160). Code has a single constant, so only a
 * code of 500 produces an exception.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiTaskAddException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiTaskAddException(String msg) {
		super(msg);
	}
	
	public ApiTaskAddException(DataResponse response) 
			throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.TASK_ADD, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		// Any other code, such as 400, is rejected here instead of being stored as null.
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
	}

	private static enum Code {
		INTERNAL(500);
		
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
