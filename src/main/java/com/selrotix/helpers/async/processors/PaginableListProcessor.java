/*
 * Runs a request for one page of a list, with PaginableListRequestWrapper as success type and
 * ApiSpecificException as the expected error, and exposes only the cached entry point.
 */
package com.selrotix.helpers.async.processors;

import android.app.Activity;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.PaginableListRequestWrapper;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.model.exceptions.ApiSpecificException;

public class PaginableListProcessor extends
        RequestProcessor<PaginableListRequestWrapper, ApiSpecificException, Void, Void> {
    public PaginableListProcessor() {
        super(PaginableListRequestWrapper.class, ApiSpecificException.class);
    }

    /**
     * Overrides the protected level-1 cached method as public; caching applies only when both
     * activity and cacheContext are non-null, otherwise the base runs a plain execute.
     */
    @Override
    public void processCached(IRequest request,
            IDataCallback1<PaginableListRequestWrapper, ApiSpecificException> cb, Activity activity,
            CacheContext cacheContext) {
        super.processCached(request, cb, activity, cacheContext);
    }
}
