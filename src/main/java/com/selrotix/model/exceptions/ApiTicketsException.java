/*
 * Builds an exception from a failed tickets reply after the parent constructor has checked that
 * success is false and exception_type is TICKETS (90). The code is mapped onto the public Code
 * enum, whose values step by ten from 10 to 60, with INTERNAL_ERROR at 500, so callers can switch
 * on getCode().
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiTicketsException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiTicketsException(String msg) {
		super(msg);
	}
	
	public ApiTicketsException(DataResponse response) 
			throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.TICKETS, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
	}

	public static enum Code {
		TASK_ALREADY_SOLVED(10),
		TOO_MANY_USERS_TICKETS(20),
		TOO_MANY_TASK_TICKETS(30),
		NO_SUCH_TASK(40),
		MAX_RESPONSES_REACHED(50),
		TOO_LATE_AFTER_FIRST_RESP(60),
		INTERNAL_ERROR(500);
		
		private int code;

		private Code(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns null for unlisted values such as 70; the constructor turns that into a refusal.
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
