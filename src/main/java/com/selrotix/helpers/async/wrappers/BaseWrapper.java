/*
 * Root of the response wrappers; it keeps the request that a response came from.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.IRequest;

public class BaseWrapper {
	private IRequest request;
	
	protected BaseWrapper(IRequest request) {
		this.request = request;
	}

	public IRequest getRequest() {
		return request;
	}
}
