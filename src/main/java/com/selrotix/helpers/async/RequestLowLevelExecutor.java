/*
 * Sends a DataRequest's raw HTTP request with a new HttpClient, reads the whole body as JSON and
 * wraps it in a successful DataResponse. When both a cache context and a key are given, the
 * response is also stored in the internal cache. Network, JSON and cancellation failures come back
 * as failed DataResponses rather than thrown exceptions. After both success and every caught
 * failure, the finally block releases the dogpile key acquired by DataRequestTask and shuts the
 * client down.
 */
package com.selrotix.helpers.async;

import com.selrotix.helpers.HttpHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.cache.CacheContext;
import com.selrotix.helpers.cache.CacheDogpileProtector;
import com.selrotix.helpers.cache.CacheFactory;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default request with/without caching.
 */
public class RequestLowLevelExecutor extends BaseRequestExecutor implements IRequestExecutor {

    public static final String LOG = "RequestLowLevelExecutor";

    @Override
    public DataResponse execute(IRequest request, CancelStateHolder cancelStateHolder, CacheContext cacheContext,
                                String cacheKey) {
        // Only DataRequest exposes the raw request, so any other IRequest is rejected before a
        // client is created.
        if (!(request instanceof DataRequest)) {
            throw new UnsupportedOperationException("Supported only for DataRequest");
        }

        DataResponse dataResp;
        DataRequest req = (DataRequest) request;
        // A new client is created for every call and shut down at its end.
        HttpClient httpclient = new DefaultHttpClient(DataRequestFactory.getHttpParameters());

        try {
            HttpResponse httpResponse = httpclient.execute(req.getRawRequest());
            ZLog.v(LOG, "httpResponse status line: " + httpResponse.getStatusLine().toString());

            // Cancellation is checked once, after execute returns and before the body is read; a
            // cancelled task gets an InterruptedException response.
            if (cancelStateHolder != null && cancelStateHolder.isCancelled()) {
                ZLog.i(LOG, "DataRequestTask cancelled, returning null");
                throw new InterruptedException();
            }
            String jsonStr = HttpHelper.inputStreamToString(httpResponse.getEntity().getContent());
            JSONObject jsonResp = new JSONObject(jsonStr);
            dataResp = new DataResponse(jsonStr, jsonResp, req);

            // Only successful responses are stored, so a CacheWatchdog waiting on this key finds
            // nothing after a failure.
            if (cacheContext != null && cacheKey != null && dataResp.isSuccess()) {
                try {
                    CacheFactory.getInternalCache().setValueObject(cacheKey, dataResp, DataRequestTask.DEFAULT_CACHE_DURATION);
                    cacheContext.add(cacheKey);
                } catch (CacheFactory.CacheException e) {
                    // A failed cache write is only logged; the response is still returned.
                    ZLog.printStackTrace(e);
                }
            }
        } catch (InterruptedException e) {
            dataResp = new DataResponse(e);
        } catch (ClientProtocolException e) {
            dataResp = new DataResponse(e);
        } catch (IOException e) {
            dataResp = new DataResponse(e);
        } catch (JSONException e) {
            dataResp = new DataResponse(e);
        } finally {
            // Tasks waiting on this key can go on once the request ends, even after a failure.
            if (cacheKey != null) {
                CacheDogpileProtector.getInstance().release(cacheKey);
            }
            // the client is this call's own, so its connections go with it
            httpclient.getConnectionManager().shutdown();
        }
        return dataResp;
    }
}
