/*
 * Runs a request through the processor base, with BuddyHideWrapper as the success type and
 * ApiCommunityException as the one expected error delivered through onException1.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.BuddyHideWrapper;
import com.selrotix.model.exceptions.ApiCommunityException;

public class BuddyHideRequestProcessor extends RequestProcessor<BuddyHideWrapper, ApiCommunityException, Void, Void> {

    public BuddyHideRequestProcessor() {
        super(BuddyHideWrapper.class, ApiCommunityException.class);
    }
    /**
     * Widens the protected level-1 base method to public so outside callers can start the request.
     */
    public void process(IRequest request, IDataCallback1<BuddyHideWrapper, ApiCommunityException> cb) {
        super.process(request, cb);
    };

}
