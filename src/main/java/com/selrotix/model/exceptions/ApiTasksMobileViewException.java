/*
 * Builds an exception from a failed mobile task-view reply after the parent has verified that
 * success is false and exception_type is TASKS_MOBILE_VIEW (40). Its Code enum is public, so
 * callers can branch on getCode(): 10, 20 and 30 map to deleted task, no previous task and no next
 * task.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiTasksMobileViewException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiTasksMobileViewException(String msg)  {
		super(msg);
	}
	
	public ApiTasksMobileViewException(DataResponse response) throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.TASKS_MOBILE_VIEW, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		// Codes other than 10, 20 and 30 abort construction here.
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
	}

	public static enum Code {
		TASK_DELETED(10),
		NO_PREV_TASK(20),
		NO_NEXT_TASK(30);
		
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
