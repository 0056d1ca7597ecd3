/*
 * Runs a request whose only typed result is SuggestWrapper, with no expected API exception types.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback0;
import com.selrotix.helpers.async.wrappers.SuggestWrapper;

public class SuggestRequestProcessor extends RequestProcessor<SuggestWrapper, Void, Void, Void> {

    public SuggestRequestProcessor() {
        super(SuggestWrapper.class);
    }

    /**
     * Level-0 entry point: only generic errors, success, and transport or parse failures reach the
     * callback.
     */
    public void process(IRequest request, IDataCallback0<SuggestWrapper> cb) {
        super.process(request, cb);
    }
}
