/*
 * Carries the same upload data as DataUpload without implementing IRequest. DataUploadTask takes
 * it directly as its AsyncTask parameter and reads the URL, form fields, files and context from
 * it.
 */
package com.selrotix.helpers.async;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataUploadOld {
    private CachableHttpPost httpPost;
    private List<Uri> files;
    private Context context;

    public DataUploadOld(Context context, CachableHttpPost httpPost, List<Uri> files) {
        this.httpPost = httpPost;
        this.files = files;
        this.context = context;
    }

    /**
     * The single file goes into an ArrayList rather than the fixed-size list from Arrays.asList.
     */
    public DataUploadOld(Context context, CachableHttpPost httpPost, Uri file) {
        this(context, httpPost, new ArrayList<Uri>(Arrays.asList(file)));
    }

    public CachableHttpPost getHttpPost() {
        return httpPost;
    }

    public List<Uri> getFiles() {
        return files;
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return httpPost.getURI().toString();
    }
}
