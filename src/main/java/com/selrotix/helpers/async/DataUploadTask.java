/*
 * Uploads files with form fields as a multipart POST in the background while a horizontal
 * ProgressDialog shows progress. HttpMultipartClient reports the total through setMax and the
 * running count through onChange. onChange goes through publishProgress, so onProgressUpdate
 * updates the dialog on the UI thread. The response body is parsed as JSON into a successful
 * DataResponse, and I/O or JSON failures return failed responses with a localized message.
 */
package com.selrotix.helpers.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.cb.IUploadCallback;
import com.selrotix.tr.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUploadTask extends AsyncTask<DataUploadOld, Integer, DataResponse> implements IUploadCallback {
    public static final String LOG = "DataUploadTask";
    final ProgressDialog progressDialog;
    /**
     * Set in doInBackground from the upload, and read by onProgressUpdate and the error branches;
     * it stays null until the background work starts.
     */
    private Context context;

    public DataUploadTask(final ProgressDialog pb) {
        super();
        progressDialog = pb;
        // The style is set here, before onPreExecute shows the dialog.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ZLog.i(LOG, "Task started: " + this.hashCode());
        progressDialog.show();
    }

    @Override
    public void onChange(int size) {
        // Called from the upload thread; publishProgress hands the value over to the UI thread.
        publishProgress(size);
    }

    @Override
    public void setMax(int max) {
        progressDialog.setMax(max);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
        // Once everything is sent, for example progress 2048 of a max of 2048, the message
        // switches to waiting for the server.
        if (values[0] >= progressDialog.getMax()) {
            progressDialog.setMessage(context.getString(R.string.waiting_for_server));
        }
    }

    final static int maxBufferSize = 100 * 1024;

    @Override
    protected DataResponse doInBackground(DataUploadOld... dataUpload) {
        ZLog.d(LOG, "task scheduled");
        DataUploadOld req = dataUpload[0];
        this.context = req.getContext();

        // Port 80 is passed explicitly alongside the URL.
        HttpMultipartClient httpMultipartClient = new HttpMultipartClient(req.getUrl(), 80, this);

        try {
            Integer col = 1;

            // Form fields are added before the files.
            for (final NameValuePair nvp : req.getHttpPost().getNvPairs()) {
                httpMultipartClient.addField(nvp.getName(), nvp.getValue());
            }
            for (Uri uriToFile : req.getFiles()) {
                File file = new File(uriToFile.getPath());
                // Parts are named uploadedfile1, uploadedfile2 and so on in list order, and each
                // size is read from the file at that path.
                httpMultipartClient.addFile("uploadedfile" + col, uriToFile.getPath(), file.length());
                col++;
            }

            httpMultipartClient.setRequestMethod("POST");

            httpMultipartClient.send();

            // The code, message and headers are only logged; whatever the code, the body is still
            // parsed as JSON.
            int serverResponseCode = httpMultipartClient.getResponseCode();
            String serverResponseMessage = httpMultipartClient.getResponseMessage();
            List<HttpMultipartClient.Parameter> servResHeaders = httpMultipartClient.getResponseHeaders();

            ZLog.i(LOG, "UPLOAD code: " + serverResponseCode);
            ZLog.i(LOG, "UPLOAD message: " + serverResponseMessage);
            ZLog.i(LOG, "UPLOAD headers: " + servResHeaders.toString());

            String responseText = httpMultipartClient.getResponseBody();
            ZLog.i(LOG, "UPLOAD content: " + responseText);

            JSONObject jsonResp = new JSONObject(responseText);
            // The request is null because DataUploadOld is not an IRequest.
            return new DataResponse(responseText, jsonResp, null);
        } catch (IOException e) {
            ZLog.printStackTrace(e);
            // Failures are wrapped as SelrotixException with a localized message, so
            // getSelrotixException is filled.
            return new DataResponse(new SelrotixException(context.getString(R.string.exception_io)));
        } catch (JSONException e) {
            ZLog.printStackTrace(e);
            return new DataResponse(new SelrotixException(context.getString(R.string.exception_json)));
        }
    }
}
