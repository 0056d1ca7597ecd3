package com.selrotix.helpers.async;

import com.selrotix.helpers.async.cb.IUploadCallback;
import com.selrotix.helpers.cache.CacheContext;

public interface IRequestExecutor {
    /**
     * Executes passed request.
     *
     * @param request           Request to execute.
     * @param cancelStateHolder Cancel state holder.
     * @param cacheContext      Context for cache entries.
     * @param cacheKey          If null response won't be cached.
     * @return Request response.
     */
    public DataResponse execute(IRequest request, CancelStateHolder cancelStateHolder, CacheContext cacheContext, String cacheKey);

    /**
     * DataRequestTask passes itself before each execute so executors can publish progress.
     */
    public void setParentTask(DataRequestTask parentTask);

    /**
     * Called on the UI thread with values published through the parent task's pubProgress.
     */
    public void setProgress(Integer... values);

    /**
     * The upload callback gets setMax and progress values in RequestUploadExecutor.
     */
    public void setUploadCallback(IUploadCallback uploadCb);
}
