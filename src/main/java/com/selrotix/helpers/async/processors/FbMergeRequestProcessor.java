/*
 * Runs a request through the processor base, with FbMergeWrapper as success type and
 * ApiFacebookException as the one expected error delivered through onException1.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.FbMergeWrapper;
import com.selrotix.model.exceptions.ApiFacebookException;

public class FbMergeRequestProcessor extends
		RequestProcessor<FbMergeWrapper, ApiFacebookException, Void, Void> {

	public FbMergeRequestProcessor() {
		super(FbMergeWrapper.class, ApiFacebookException.class);
	}

	/**
	 * Widens the protected level-1 base method to public so outside callers can start the request.
	 */
	public void process(IRequest request,
			IDataCallback1<FbMergeWrapper, ApiFacebookException> cb) {
		super.process(request, cb);
	};

}
