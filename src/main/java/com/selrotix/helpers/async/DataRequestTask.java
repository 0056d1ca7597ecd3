/*
 * Runs one IRequest off the UI thread through an IRequestExecutor, with an optional cache in
 * front. executeCached builds a key from the cache context id and the request hash, and a hit is
 * delivered at once. On a miss it either starts the task or, if another task is already fetching
 * that key, starts a CacheWatchdog that waits for that fetch and reads its cached result. A static
 * set records started tasks so cancelActiveTasks can cancel them all. The dogpile key acquired in
 * doInBackground is released by RequestLowLevelExecutor when its request ends.
 */
package com.selrotix.helpers.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.helpers.cache.CacheDogpileProtector;
import com.selrotix.helpers.cache.CacheFactory;

import java.util.LinkedHashSet;

public class DataRequestTask extends AsyncTask<IRequest, Integer, DataResponse> {

    public static final String LOG = "DataRequestTask ";

    /**
     * Holds tasks between onPreExecute and onPostExecute so cancelActiveTasks can reach them; the
     * capacity of 10 is only an initial size, not a limit.
     */
    private static LinkedHashSet<DataRequestTask> activeTasks = new LinkedHashSet<DataRequestTask>(10);

    protected IRequestExecutor reqExec;
    /**
     * Set only by executeCached when a cache context is given; while it is null, doInBackground
     * skips the dogpile lock and the executor stores nothing.
     */
    private String cacheKey;
    private CacheContext cacheContext;
    /**
     * Read only by CacheWatchdog, to post the waited-for result back to the UI thread.
     */
    private Activity activity;

    /**
     * Passed by RequestLowLevelExecutor as the lifetime of a stored response.
     */
    static final int DEFAULT_CACHE_DURATION = 15;

    public DataRequestTask(IRequestExecutor reqExec) {
        super();
        this.reqExec = reqExec;
    }

    public DataRequestTask() {
        // Defaults to plain HTTP execution through RequestLowLevelExecutor.
        this(new RequestLowLevelExecutor());
    }

    @Override
    protected DataResponse doInBackground(IRequest... requests) {
        // Only the first request runs and extra ones are ignored; an empty call throws
        // ArrayIndexOutOfBoundsException.
        IRequest req = requests[0];

        // Lets the executor poll this task's cancel flag without depending on AsyncTask.
        CancelStateHolder cancelStateHolder = new CancelStateHolder() {
            @Override
            public boolean isCancelled() {
                return DataRequestTask.this.isCancelled();
            }
        };

        if (cacheKey != null) {
            try {
                // Marks the key as being fetched, so a concurrent executeCached with the same key
                // sees isProcessing and waits instead of sending the same request again.
                CacheDogpileProtector.getInstance().acquire(cacheKey);
            } catch (InterruptedException e) {
                // An interrupt while acquiring cancels the task, but execution goes on; the
                // executor then sees isCancelled after the HTTP call and returns an
                // InterruptedException response.
                cancel(true);
                ZLog.printStackTrace(e);
            }
        }

        // Must come before execute so an upload executor can publish progress through pubProgress.
        reqExec.setParentTask(this);
        DataResponse resp = reqExec.execute(req, cancelStateHolder, cacheContext, cacheKey);
        if (resp == null) {
            Log.d(LOG, "resp == null");
        }

        return resp;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread after pubProgress; the executor maps the values onto its own
        // callback.
        reqExec.setProgress(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activeTasks.add(this);
        ZLog.i(LOG, "Task started: " + this.hashCode());
    }

    @Override
    protected void onPostExecute(DataResponse result) {
        super.onPostExecute(result);
        ZLog.d(LOG, "oryginalny onPostExecute");
        // A result delivered straight from executeCached or from a CacheWatchdog never passed
        // through onPreExecute, so in those cases this remove finds nothing.
        activeTasks.remove(DataRequestTask.this);
        ZLog.i(LOG, "Task finished: " + DataRequestTask.this.hashCode());
    }

    public static void cancelActiveTasks() {
        ZLog.i(LOG, "ZadaneRequestTask, cancelling active tasks");
        for (DataRequestTask task : activeTasks) {
            task.cancel(true);
            ZLog.i(LOG, "Task cancelled: " + task.hashCode());
        }
        // Cancelled AsyncTasks get onCancelled instead of onPostExecute, so clearing here is what
        // drops them from the set.
        activeTasks.clear();
    }


    /**
     * A non-static inner class, so it can reach the outer task's activity and onPostExecute.
     */
    private class CacheWatchdog extends Thread {

        private String cacheKey;

        public CacheWatchdog(DataRequestTask task, String cacheKey) {
            this.cacheKey = cacheKey;
            this.setName("watchdog " + cacheKey);
        }

        public void run() {
            try {
                // Waits until the fetching task releases the key, then holds it briefly to read
                // the cache.
                CacheDogpileProtector.getInstance().acquire(cacheKey);
                try {
                    final DataResponse result = (DataResponse) CacheFactory.getInternalCache().getValueObject(cacheKey);

                    // A non-null value is the response the other task stored; it is handed to
                    // onPostExecute on the UI thread, as AsyncTask itself would do.
                    if (result != null) {
                        ZLog.d(LOG, "Cache DOGPILE HIT: " + cacheKey + " thr id: " +  Thread.currentThread().getId());
                        CacheDogpileProtector.getInstance().release(cacheKey);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute(result);
                            }
                        });
                    } else {
                        // The other fetch ended without storing anything, for example after a
                        // failed request, because only successes are cached; this task then
                        // delivers no result.
                        ZLog.d(LOG, "Cache DOGPILE PHANTOM: " + cacheKey);
                        // nothing to deliver, but the key is freed for a later task all the same
                        CacheDogpileProtector.getInstance().release(cacheKey);
                    }
                } catch (CacheFactory.CacheException e) {
                    ZLog.printStackTrace(e);
                    CacheDogpileProtector.getInstance().release(cacheKey);
                }
            } catch (InterruptedException e) {
                ZLog.printStackTrace(e);
            }
        }
    }

    public void executeCached(Activity activity, CacheContext cacheContext, IRequest... requests) {
        if (cacheContext == null) {
            this.execute(requests);
        } else {
            DataResponse result = null;

            this.cacheContext = cacheContext;
            this.activity = activity;
            IRequest req = requests[0];
            // Combines the context id and the request hash through the "http-%s-%s" pattern, so
            // identical requests in the same context share one entry.
            cacheKey = CacheFactory.getCacheKey("http-%s-%s", cacheContext.getId(), req.getHash());

            try {
                // A cache error is logged and treated as a miss.
                result = (DataResponse) CacheFactory.getInternalCache().getValueObject(cacheKey);
            } catch (CacheFactory.CacheException e) {
                ZLog.printStackTrace(e);
            }

            if (result != null) {
                ZLog.d(LOG, "Cache HIT: " + cacheKey);
                // On a hit, onPostExecute is called directly on the caller's thread; the AsyncTask
                // itself is never executed.
                this.onPostExecute(result);
            } else {
                ZLog.d(LOG, "Cache MISS: " + cacheKey);
                // Another task holds the key for the same request, so this one waits in a
                // CacheWatchdog for that result instead of making a second HTTP call.
                if (CacheDogpileProtector.getInstance().isProcessing(cacheKey)) {
                    ZLog.d(LOG, "Cache MISS/DOGPILE: " + cacheKey);
                    new CacheWatchdog(this, cacheKey).start();

                    // watch (and return) result in background

                } else {
                    ZLog.d(LOG, "Cache MISS/EXECUTE: " + cacheKey);
                    this.execute(requests);
                }
            }
        }
    }

    /**
     * Calls the executor on the calling thread with a holder that never reports cancellation and
     * with a null cache context and key, so nothing is locked or cached.
     */
    public DataResponse executeBlocking(IRequest req) {
        CancelStateHolder cancelStateHolder = new CancelStateHolder() {
            @Override
            public boolean isCancelled() {
                return false;
            }
        };

        return reqExec.execute(req, cancelStateHolder, null, null);
    }

    /**
     * Public bridge to the protected publishProgress, called by RequestUploadExecutor.onChange.
     */
    public void pubProgress(int size){
        this.publishProgress(size);
    }
}
