/*
 * An ApiException built from a plain message, with no reply parsing.
 */
package com.selrotix.model.exceptions;

public class TestApiException extends ApiException {

	private static final long serialVersionUID = -7954979074090922109L;

	public TestApiException(String msg) {
		super(msg);
	}
	
}
