/*
 * Runs a request through the shared processor base, with BuddyAcceptWrapper as the success type
 * and ApiBuddiesException as the single expected error type.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.BuddyAcceptWrapper;
import com.selrotix.model.exceptions.ApiBuddiesException;

public class BuddyAcceptRequestProcessor extends
        RequestProcessor<BuddyAcceptWrapper, ApiBuddiesException, Void, Void> {

    public BuddyAcceptRequestProcessor() {
        super(BuddyAcceptWrapper.class, ApiBuddiesException.class);
    }

    /**
     * Public override of the protected level-1 base method, so onException1 receives an
     * ApiBuddiesException when neither a generic error nor the success wrapper can be built.
     */
    public void process(
            IRequest request,
            IDataCallback1<BuddyAcceptWrapper, ApiBuddiesException> cb) {
        super.process(request, cb);
    };

}
