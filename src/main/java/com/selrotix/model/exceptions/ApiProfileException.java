/*
 * Builds an exception from a failed profile reply. The parent constructor checks success and
 * exception_type (PROFILE, 110) first; then the reply's code is mapped onto the nested Code enum,
 * and the exception is only created when that mapping succeeds.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiProfileException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiProfileException(String msg)  {
		super(msg);
	}
	
	public ApiProfileException(DataResponse response) throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.PROFILE, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
	}
	
	private static enum Code {
		NO_SUCH_USER(10),
		USER_DELETED(20);
		
		private int code;

		private Code(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Scans the constants in declaration order and returns the first match, or null when no
		 * constant carries the value, such as 15.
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
