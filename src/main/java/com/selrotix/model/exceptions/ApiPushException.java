/*
 * Builds an exception from a failed push reply after the parent constructor has confirmed that
 * success is false and exception_type equals PUSH (150). The reply's code is then matched against
 * Code; for example, 21 gives INVALID_GCM_ID.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiPushException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiPushException(String msg)  {
		super(msg);
	}
	
	public ApiPushException(DataResponse response) throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.PUSH, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		// Unlisted codes such as 22 leave code null, so construction is refused rather than
		// producing an exception without a reason.
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + "was unexpected");
		}
	}
	
	private static enum Code {
		INVALID_PROVIDER(10),
		INVALID_APNS_ID(20),
		INVALID_GCM_ID(21);
		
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
