/*
 * Builds an exception from a failed search reply once the parent has checked that success is false
 * and exception_type is SEARCH (20). The code field then selects a Code: 5 and 6 are the
 * query-length cases, and 500 is INTERNAL.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;

public class ApiSearchException extends ApiSpecificException {
	
	private Code code;
	
	public Code getCode() {
		return code;
	}

	protected ApiSearchException(String msg)  {
		super(msg);
	}
	
	public ApiSearchException(DataResponse response) throws JSONException, ImpossibleConstructionException {
		super(ExceptionType.SEARCH, response);
		int intCode = response.getJsonResponse().getInt("code");
		code = Code.fromInt(intCode);
		// Any other code, such as 7, makes fromInt return null and aborts construction here.
		if (null == code) {
			throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
		}
	}

	private static enum Code {
		QUERY_TOO_SHORT(5),
		QUERY_TOO_LONG(6),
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
