/*
 * Runs a request whose only typed result is EndpointsWrapper, with no expected API exception
 * types.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback0;
import com.selrotix.helpers.async.wrappers.EndpointsWrapper;

public class EndpointsRequestProcessor extends
		RequestProcessor<EndpointsWrapper, Void, Void, Void> {
	public EndpointsRequestProcessor() {
		super(EndpointsWrapper.class);
	}

	/**
	 * Level-0 entry point: only generic errors, success, and transport or parse failures reach the
	 * callback.
	 */
	public void process(IRequest request, IDataCallback0<EndpointsWrapper> cb) {
		super.process(request, cb);
	}
}
