/*
 * Runs a request whose only typed result is StaticDataWrapper, with no expected API exception
 * types.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback0;
import com.selrotix.helpers.async.wrappers.StaticDataWrapper;

public class StaticDataRequestProcessor extends
		RequestProcessor<StaticDataWrapper, Void, Void, Void> {

	public StaticDataRequestProcessor() {
		super(StaticDataWrapper.class);
	}

	/**
	 * Level-0 entry point: only generic errors, success, and transport or parse failures reach the
	 * callback.
	 */
	public void process(IRequest request, IDataCallback0<StaticDataWrapper> cb) {
		super.process(request, cb);
	}

}
