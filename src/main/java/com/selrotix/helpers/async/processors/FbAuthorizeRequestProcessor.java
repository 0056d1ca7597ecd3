/*
 * Runs a request through the processor base, with FbAuthorizeWrapper as the success type and
 * ApiFacebookException as the single expected error delivered through onException1.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.FbAuthorizeWrapper;
import com.selrotix.model.exceptions.ApiFacebookException;

public class FbAuthorizeRequestProcessor extends RequestProcessor<FbAuthorizeWrapper, ApiFacebookException, Void, Void> {

    public FbAuthorizeRequestProcessor() {
        super(FbAuthorizeWrapper.class, ApiFacebookException.class);
    }

    /**
     * Public override of the protected level-1 base method, which makes it callable outside this
     * package.
     */
    public void process(IRequest request, IDataCallback1<FbAuthorizeWrapper, ApiFacebookException> cb) {
        super.process(request, cb);
    }

}
