/*
 * Runs a DataUpload as a multipart POST and wraps the JSON reply in a DataResponse, acting as the
 * executor of a DataRequestTask. Progress goes from HttpMultipartClient to onChange, then to the
 * parent task's pubProgress. From there it returns through DataRequestTask.onProgressUpdate to
 * setProgress, which passes the first value to the upload callback on the UI thread. Both
 * setParentTask and setUploadCallback must have been called before progress arrives.
 */
package com.selrotix.helpers.async;

import android.net.Uri;

import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.cb.IUploadCallback;
import com.selrotix.helpers.cache.CacheContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUploadExecutor extends BaseRequestExecutor implements IRequestExecutor,
        IUploadCallback {

    public static final String LOG = "RequestUploadExecutor";

    /**
     * cancelStateHolder, cacheContext and cacheKey are not consulted, so the upload runs to the
     * end whatever the task's cancel state.
     */
    public DataResponse execute(IRequest reqAbs, CancelStateHolder cancelStateHolder, CacheContext cacheContext, String cacheKey) {
        ZLog.d(LOG, "task scheduled");
        if (!(reqAbs instanceof DataUpload)) {
            throw new UnsupportedOperationException("Supported only for DataUpload");
        }

        DataUpload req = (DataUpload) reqAbs;
        // This executor is passed to the client as its progress callback.
        HttpMultipartClient httpMultipartClient = new HttpMultipartClient(req.getUrl(), 80, this);

        try {
            Integer col = 1;

            for (final NameValuePair nvp : req.getHttpPost().getNvPairs()) {
                httpMultipartClient.addField(nvp.getName(), nvp.getValue());
            }
            for (Uri uriToFile : req.getFiles()) {
                File file = new File(uriToFile.getPath());
                // Parts are named uploadedfile1, uploadedfile2 and so on in list order.
                httpMultipartClient.addFile("uploadedfile" + col, uriToFile.getPath(), file.length());
                col++;
            }

            httpMultipartClient.setRequestMethod("POST");

            httpMultipartClient.send();

            // The code, message and headers are only logged; the body is parsed whatever the code.
            int serverResponseCode = httpMultipartClient.getResponseCode();
            String serverResponseMessage = httpMultipartClient.getResponseMessage();
            List<HttpMultipartClient.Parameter> servResHeaders = httpMultipartClient.getResponseHeaders();

            ZLog.i(LOG, "UPLOAD code: " + serverResponseCode);
            ZLog.i(LOG, "UPLOAD message: " + serverResponseMessage);
            ZLog.i(LOG, "UPLOAD headers: " + servResHeaders.toString());

            String responseText = httpMultipartClient.getResponseBody();
            ZLog.i(LOG, "UPLOAD content: " + responseText);

            JSONObject jsonResp = new JSONObject(responseText);
            return new DataResponse(responseText, jsonResp, reqAbs);
        } catch (IOException e) {
            // Failures are wrapped as IOException or JSONException responses, so
            // getSelrotixException is null and the cause is in getException.
            return new DataResponse(e);
        } catch (JSONException e) {
            return new DataResponse(e);
        }
    }

    @Override
    public void onChange(int size) {
        parentTask.pubProgress(size);
    }

    @Override
    public void setMax(int max) {
        // Passes the total straight to the caller's callback without going through the task.
        uploadCb.setMax(max);
    }

    @Override
    public void setProgress(Integer... values) {
        // Receives the values given to pubProgress; only the first one is passed on.
        uploadCb.onChange(values[0]);
    }
}
