/*
 * Runs an IRequest on a background DataRequestTask and turns its DataResponse into calls on a
 * typed callback. Each process or processCached overload records how many expected exception types
 * its callback handles, from 0 to 3. The processInternal chain then wraps lower-level callbacks in
 * decorators until a three-exception callback reaches the task. When the task finishes,
 * onPostExecute tries result types by reflection in a fixed order: generic error, success wrapper,
 * then expected exceptions up to that level. The executor is created lazily and kept, while every
 * call replaces the current task.
 */
package com.selrotix.helpers.async.processors;

import android.app.Activity;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequestTask;
import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.IRequestExecutor;
import com.selrotix.helpers.async.RequestLowLevelExecutor;
import com.selrotix.helpers.async.cb.DecoratorCallback1;
import com.selrotix.helpers.async.cb.DecoratorCallback2;
import com.selrotix.helpers.async.cb.DecoratorCallback3;
import com.selrotix.helpers.async.cb.IDataCallback0;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.cb.IDataCallback2;
import com.selrotix.helpers.async.cb.IDataCallback3;
import com.selrotix.helpers.async.cb.IDataUploadCallback0;
import com.selrotix.helpers.async.cb.IDataUploadCallback1;
import com.selrotix.helpers.async.cb.IDataUploadCallback2;
import com.selrotix.helpers.async.cb.IDataUploadCallback3;
import com.selrotix.helpers.async.cb.IUploadCallback;
import com.selrotix.helpers.async.wrappers.BaseWrapper;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.model.exceptions.ApiException;
import com.selrotix.model.exceptions.ApiGenericException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Abstract processor of requests.
 * Is responsible for connecting actual endpoint connection process with
 * high-level functionality that communicates with user and provides results.
 * 
 * It uses wrapper classes internally to check if requests succeeded or not.
 *
 * The success wrapper should extend {@link BaseWrapper} and have a constructor with a
 * single argument, which is a {@link DataResponse}.
 * {@link InvocationTargetException} is caught in
 * {@link RequestProcessor#constructExpectedException1(DataResponse)},
 * {@link RequestProcessor#constructExpectedException2(DataResponse)},
 * {@link RequestProcessor#constructExpectedException3(DataResponse)},
 * {@link RequestProcessor#constructSuccessResponse(DataResponse)},
 * and inner {@link ImpossibleConstructionException} and {@link JSONException} are passed on.
 * 
 * @param <S>
 *            Class that represents success result.
 * @param <E1>
 *            Class that represents expected exceptions #1.
 * @param <E2>
 *            Class that represents expected exceptions #2.
 * @param <E3>
 *            Class that represents expected exceptions #3.
 */
public abstract class RequestProcessor<S, E1, E2, E3> {

    /**
     * Tag passed to every ZLog call in this class.
     */
    private static final String LOG = "RequestProcessor";
    /**
     * Task from the latest process call; each call replaces it, so cancel only reaches the most
     * recent request.
     */
    private CallbackableDataRequestTask requestTask;
    /**
     * Null until the first processInternal call creates a RequestLowLevelExecutor, unless a
     * subclass sets one earlier; the same executor then serves every later task of this processor.
     */
    private IRequestExecutor requestExecutor = null;
    /**
     * Wrapper built reflectively from the DataResponse; getConstructor only finds public
     * constructors, so the DataResponse constructor must be public.
     */
    private Class<? extends BaseWrapper> successClazz;
    /**
     * Expected error types tried in order 1, 2, 3 after the success wrapper fails; any may be
     * null, and slot N is only read when the callback level is at least N.
     */
    private Class<? extends ApiException> expectedException1Clazz,
            expectedException2Clazz,
            expectedException3Clazz;

    /**
     * Only subclasses can supply all three expected exception types; the public constructors below
     * delegate here and pass null for the slots they leave out.
     */
    protected RequestProcessor(Class<? extends BaseWrapper> successClazz,
            Class<? extends ApiException> expectedException1Clazz,
            Class<? extends ApiException> expectedException2Clazz,
            Class<? extends ApiException> expectedException3Clazz) {
        this.successClazz = successClazz;
        this.expectedException1Clazz = expectedException1Clazz;
        this.expectedException2Clazz = expectedException2Clazz;
        this.expectedException3Clazz = expectedException3Clazz;
    }

    /**
     * Precondition: pair this with level-0 callbacks only, since a higher level would make
     * onPostExecute call getConstructor on a null class and fail with a NullPointerException.
     */
    public RequestProcessor(Class<? extends BaseWrapper> successClazz) {
        this(successClazz, null, null, null);
    }

    public RequestProcessor(Class<? extends BaseWrapper> successClazz,
            Class<? extends ApiException> expectedException1Clazz) {
        this(successClazz, expectedException1Clazz, null, null);
    }

    public RequestProcessor(Class<? extends BaseWrapper> successClazz,
                            Class<? extends ApiException> expectedException1Clazz,
                            Class<? extends ApiException> expectedException2Clazz) {
        this(successClazz, expectedException1Clazz, expectedException2Clazz, null);
    }

    /**
     * Earlier tasks started by this processor are no longer referenced, so they cannot be
     * cancelled here.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        // nothing to cancel before the first process call
        if (requestTask != null)
            requestTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Replaces the lazily created default executor; processInternal reads the field on each call,
     * so the change applies from the next process call on.
     */
    protected void setRequestExecutor(IRequestExecutor requestExecutor) {
        this.requestExecutor = requestExecutor;
    }

    /**
     * Level 0: inceptionLevel stays 0 through the decorator chain, so the callback's added
     * onException methods are never invoked.
     */
    protected void process(IRequest request, IDataCallback0<S> cb) {
        processInternal(request, 0, cb, null, null, null);
    }

    /**
     * Level 1: after both the generic error and the success wrapper fail to construct, the
     * response is tried as E1 before reporting an ImpossibleConstructionException.
     */
    protected void process(IRequest request, IDataCallback1<S, E1> cb) {
        processInternal(request, 1, cb, null, null, null);
    }

    /**
     * Level 2: E2 is tried only after E1 construction throws ImpossibleConstructionException.
     */
    protected void process(IRequest request, IDataCallback2<S, E1, E2> cb) {
        processInternal(request, 2, cb, null, null, null);
    }

    /**
     * Level 3: the callback already has all three exception slots, so it skips every decorator.
     */
    protected void process(IRequest request, IDataCallback3<S, E1, E2, E3> cb) {
        processInternal(request, 3, cb, null, null, null);
    }

    // UPLOAD

    protected void process(IRequest request, IDataUploadCallback0<S> cb) {
        // Upload forms pass the same object twice: once as the result callback and once as the
        // IUploadCallback the task hands to the executor.
        processInternal(request, 0, cb, cb, null, null);
    }

    protected void process(IRequest request, IDataUploadCallback1<S, E1> cb) {
        processInternal(request, 1, cb, cb, null, null);
    }

    protected void process(IRequest request, IDataUploadCallback2<S, E1, E2> cb) {
        processInternal(request, 2, cb, cb, null, null);
    }

    protected void process(IRequest request, IDataUploadCallback3<S, E1, E2, E3> cb) {
        processInternal(request, 3, cb, cb, null, null);
    }

    // CACHE

    protected void processCached(IRequest request, IDataCallback0<S> cb, Activity activity, CacheContext cacheContext) {
        // Cached forms pass the Activity and CacheContext through, and processInternal uses
        // executeCached only when both are non-null.
        processInternal(request, 0, cb, null, activity, cacheContext);
    }

    protected void processCached(IRequest request, IDataCallback1<S, E1> cb, Activity activity,
                                 CacheContext cacheContext) {
        processInternal(request, 1, cb, null, activity, cacheContext);
    }

    protected void processCached(IRequest request, IDataCallback2<S, E1, E2> cb, Activity activity,
                                 CacheContext cacheContext) {
        processInternal(request, 2, cb, null, activity, cacheContext);
    }

    protected void processCached(IRequest request, IDataCallback3<S, E1, E2, E3> cb, Activity activity,
                                 CacheContext cacheContext) {
        processInternal(request, 3, cb, null, activity, cacheContext);
    }

    // INTERNAL WRAPPING CALLBACK TO DIFFERENT LEVEL WRAPPER, DOWNCASTING

    private void processInternal(IRequest request, int inceptionLevel, IDataCallback0<S> cb,
            IUploadCallback uploadCb, Activity activity, CacheContext cacheContext) {
        // Adapts a level-0 callback to the one-exception shape; the added onException1 only logs,
        // since inceptionLevel 0 keeps onPostExecute from reaching E1.
        processInternal(request, inceptionLevel,
                new DecoratorCallback1<S, E1>(cb) {

                    @Override
                    public void onException1(E1 e) {
                        ZLog.d(LOG, "This callback should never be called #0->1");
                    }

                }, uploadCb, activity, cacheContext);
    }

    /**
     * Adapts a one-exception callback to the two-exception shape; onException2 only logs because
     * the level passed along stays below 2.
     */
    private void processInternal(IRequest request, int inceptionLevel, IDataCallback1<S, E1> cb,
            IUploadCallback uploadCb, Activity activity, CacheContext cacheContext) {
        processInternal(request, inceptionLevel,
                new DecoratorCallback2<S, E1, E2>(cb) {

                    @Override
                    public void onException2(E2 e) {
                        ZLog.d(LOG, "This callback should never be called #1->2");
                    }

                }, uploadCb, activity, cacheContext);
    }

    /**
     * Last adapter step, adding an onException3 that only logs, because a level below 3 never
     * reaches E3.
     */
    private void processInternal(IRequest request, int inceptionLevel,
            IDataCallback2<S, E1, E2> cb, IUploadCallback uploadCb, Activity activity, CacheContext cacheContext) {
        processInternal(request, inceptionLevel,
                new DecoratorCallback3<S, E1, E2, E3>(cb) {

                    @Override
                    public void onException3(E3 e) {
                        ZLog.d(LOG, "This callback should never be called #2->3");
                    }
                }, uploadCb, activity, cacheContext);
    }

    /**
     * Final step for every overload: creates the executor on first use, builds a new task bound to
     * cb and uploadCb, stores it, and starts it.
     */
    private void processInternal(IRequest request, int inceptionLevel,
            IDataCallback3<S, E1, E2, E3> cb, IUploadCallback uploadCb, Activity activity,
            CacheContext cacheContext) {
        if (requestExecutor == null) {
            requestExecutor = new RequestLowLevelExecutor();
        }
        // The task is stored before it starts, so cancel can reach it as soon as it runs.
        requestTask = new CallbackableDataRequestTask(requestExecutor,
                inceptionLevel, cb, uploadCb);
        // Both values are required for the cached path; if either is null, the request runs
        // uncached.
        if (activity != null && cacheContext != null) {
            requestTask.executeCached(activity, cacheContext, request);
        } else {
            requestTask.execute(request);
        }
    }

    /**
     * Returns null instead of throwing when reflection itself fails, or when the constructor
     * throws anything but ImpossibleConstructionException or JSONException, so onSuccess can be
     * called with null.
     */
    private S constructSuccessResponse(DataResponse result) throws JSONException,
            ImpossibleConstructionException {
        try {
            Constructor<S> constructor =
                    (Constructor<S>) successClazz.getConstructor(DataResponse.class);

            return constructor.newInstance(result);
        } catch (NoSuchMethodException e) {
            ZLog.i(LOG, "NoSuchMethodException in success class");
        } catch (IllegalArgumentException e) {
            ZLog.i(LOG, "IllegalArgumentException in success class");
        } catch (InstantiationException e) {
            ZLog.i(LOG, "InstantiationException in success class");
        } catch (IllegalAccessException e) {
            ZLog.i(LOG, "IllegalAccessException in success class");
        } catch (InvocationTargetException e) {
            ZLog.i(LOG, "InvocationTargetException in success class: "
                    + e.getCause().getClass().getCanonicalName());

            // Only these two causes are rethrown: ImpossibleConstructionException lets
            // onPostExecute move on to the next candidate type, and JSONException becomes
            // onJSONException.
            Throwable t = e.getCause();
            if (t instanceof ImpossibleConstructionException) {
                throw (ImpossibleConstructionException) t;
            }
            if (t instanceof JSONException) {
                throw (JSONException) t;
            }
        }
        return null;
    }

    /**
     * Same reflective construction as for the success wrapper, applied to slot 1; it is reached
     * only when inceptionLevel is at least 1, and it also returns null on reflection failure.
     */
    private E1 constructExpectedException1(DataResponse result) throws JSONException,
            ImpossibleConstructionException {
        try {
            Constructor<E1> constructor =
                    (Constructor<E1>) expectedException1Clazz.getConstructor(DataResponse.class);

            return constructor.newInstance(result);
        } catch (NoSuchMethodException e) {
            ZLog.i(LOG, "NoSuchMethodException in success class");
        } catch (IllegalArgumentException e) {
            ZLog.i(LOG, "IllegalArgumentException in success class");
        } catch (InstantiationException e) {
            ZLog.i(LOG, "InstantiationException in success class");
        } catch (IllegalAccessException e) {
            ZLog.i(LOG, "IllegalAccessException in success class");
        } catch (InvocationTargetException e) {
            ZLog.i(LOG, "InvocationTargetException in success class: "
                    + e.getCause().getClass().getCanonicalName());

            Throwable t = e.getCause();
            if (t instanceof ImpossibleConstructionException) {
                throw (ImpossibleConstructionException) t;
            }
            if (t instanceof JSONException) {
                throw (JSONException) t;
            }
        }
        return null;

    }

    /**
     * Slot-2 counterpart, reached only at inceptionLevel 2 or 3 after E1 construction fails.
     */
    private E2 constructExpectedException2(DataResponse result) throws JSONException,
            ImpossibleConstructionException {
        try {
            Constructor<E2> constructor =
                    (Constructor<E2>) expectedException2Clazz.getConstructor(DataResponse.class);

            return constructor.newInstance(result);
        } catch (NoSuchMethodException e) {
            ZLog.i(LOG, "NoSuchMethodException in success class");
        } catch (IllegalArgumentException e) {
            ZLog.i(LOG, "IllegalArgumentException in success class");
        } catch (InstantiationException e) {
            ZLog.i(LOG, "InstantiationException in success class");
        } catch (IllegalAccessException e) {
            ZLog.i(LOG, "IllegalAccessException in success class");
        } catch (InvocationTargetException e) {
            ZLog.i(LOG, "InvocationTargetException in success class: "
                    + e.getCause().getClass().getCanonicalName());

            Throwable t = e.getCause();
            if (t instanceof ImpossibleConstructionException) {
                throw (ImpossibleConstructionException) t;
            }
            if (t instanceof JSONException) {
                throw (JSONException) t;
            }
        }
        return null;
    }

    /**
     * Slot-3 counterpart, reached only at inceptionLevel 3 after E1 and E2 both fail.
     */
    private E3 constructExpectedException3(DataResponse result) throws JSONException,
            ImpossibleConstructionException {
        try {
            Constructor<E3> constructor =
                    (Constructor<E3>) expectedException3Clazz.getConstructor(DataResponse.class);

            return constructor.newInstance(result);
        } catch (NoSuchMethodException e) {
            ZLog.i(LOG, "NoSuchMethodException in success class");
        } catch (IllegalArgumentException e) {
            ZLog.i(LOG, "IllegalArgumentException in success class");
        } catch (InstantiationException e) {
            ZLog.i(LOG, "InstantiationException in success class");
        } catch (IllegalAccessException e) {
            ZLog.i(LOG, "IllegalAccessException in success class");
        } catch (InvocationTargetException e) {
            ZLog.i(LOG, "InvocationTargetException in success class: "
                    + e.getCause().getClass().getCanonicalName());

            Throwable t = e.getCause();
            if (t instanceof ImpossibleConstructionException) {
                throw (ImpossibleConstructionException) t;
            }
            if (t instanceof JSONException) {
                throw (JSONException) t;
            }
        }
        return null;
    }

    /**
     * Task subclass that dispatches the finished DataResponse to the level-3 callback; it is an
     * inner class so it can use the processor's constructor helpers and type parameters.
     */
    private class CallbackableDataRequestTask extends DataRequestTask {

        /**
         * Highest expected exception slot, from 0 to 3, that this request may report; the callback
         * has all three slots, but only those up to this level are called.
         */
        private int inceptionLevel;
        private IDataCallback3<S, E1, E2, E3> cb;

        /**
         * Runs once per process call and captures the callback and level for onPostExecute.
         */
        public CallbackableDataRequestTask(IRequestExecutor reqExec, int inceptionLevel,
                IDataCallback3<S, E1, E2, E3> cb, IUploadCallback uploadCb) {
            super(reqExec);
            // Runs on every construction because the executor is shared across tasks; non-upload
            // calls pass null here instead of skipping the call.
            reqExec.setUploadCallback(uploadCb);
            this.cb = cb;
            this.inceptionLevel = inceptionLevel;
        }

        @Override
        protected void onPostExecute(DataResponse result) {
            // The base class handling finishes before any callback is invoked.
            super.onPostExecute(result);

            try {
                // Transport failure path: the stored exception is rethrown as its exact type so
                // the catch blocks below route it. Matching uses ==, so any other class, including
                // subclasses of these, reaches the return without invoking any callback.
                if (!result.isSuccess()) {
                    Class<? extends Exception> excClazz = result.getExceptionClazz();
                    if (excClazz == IOException.class) {
                        throw (IOException) result.getException();
                    } else if (excClazz == ClientProtocolException.class) {
                        throw (ClientProtocolException) result.getException();
                    } else if (excClazz == InterruptedException.class) {
                        throw (InterruptedException) result.getException();
                    } else if (excClazz == JSONException.class) {
                        throw (JSONException) result.getException();
                    }
                    return;
                }

                // Order matters: a response that builds as a generic API error wins, and the
                // success wrapper is tried only after that construction throws
                // ImpossibleConstructionException.
                try {
                    ApiGenericException genericException = new ApiGenericException(result);
                    cb.onGenericException(genericException);
                } catch (ImpossibleConstructionException ice) {
                    try {
                        S success = constructSuccessResponse(result);
                        cb.onSuccess(success);
                    } catch (ImpossibleConstructionException jce) {

                        // Example at level 1, as in BuddyAcceptRequestProcessor: the generic error
                        // and the wrapper both throw, so ApiBuddiesException is built for
                        // onException1. If that also throws, 1 < 2 rethrows jce1, and the callback
                        // gets onImpossibleConstructionException.
                        if (inceptionLevel >= 1) {
                            try {
                                E1 expectedException1 = constructExpectedException1(result);
                                cb.onException1(expectedException1);
                            } catch (ImpossibleConstructionException jce1) {
                                if (inceptionLevel >= 2) {
                                    try {
                                        E2 expectedException2 = constructExpectedException2(result);
                                        cb.onException2(expectedException2);
                                    } catch (ImpossibleConstructionException jce2) {
                                        // At level 3, an ImpossibleConstructionException from E3
                                        // is not caught here and reaches the outer handler, like
                                        // the rethrown failures below.
                                        if (inceptionLevel >= 3) {
                                            E3 expectedException3 =
                                                    constructExpectedException3(result);
                                            cb.onException3(expectedException3);
                                        } else throw jce2;
                                    }
                                } else throw jce1;
                            }
                        } else throw jce;
                    }
                }
            } catch (JSONException ex) {
                // Receives parse failures from both the transport path and any reflective
                // constructor.
                cb.onJSONException(ex);
            } catch (ImpossibleConstructionException ice) {
                // Reached when no candidate type up to the callback's level could be built from
                // the response.
                cb.onImpossibleConstructionException(ice);
            } catch (InterruptedException ex) {
                cb.onInterruptedException(ex);
            } catch (ClientProtocolException ex) {
                // Caught before IOException, so this subclass reaches its own callback rather than
                // onIOException.
                cb.onClientProtocolException(ex);
            } catch (IOException ex) {
                cb.onIOException(ex);
            }
        }

    }

}
