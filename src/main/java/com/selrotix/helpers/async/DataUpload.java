/*
 * Describes a multipart upload of local files together with the form fields of a CachableHttpPost;
 * RequestUploadExecutor accepts only this IRequest type.
 */
package com.selrotix.helpers.async;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;

public class DataUpload implements IRequest {
    private CachableHttpPost httpPost;
    private List<Uri> files;
    private Context context;

    public DataUpload(Context context, CachableHttpPost httpPost, List<Uri> files) {
        this.httpPost = httpPost;
        this.files = files;
        this.context = context;
    }

    /**
     * Wraps the single file in a one-element ArrayList.
     */
    public DataUpload(Context context, CachableHttpPost httpPost, Uri file) {
        this(context, httpPost, new ArrayList<Uri>(Arrays.asList(file)));
    }

    @Override
    public CachableHttpPost getHttpPost() {
        return httpPost;
    }

    public List<Uri> getFiles() {
        return files;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Read by RequestUploadExecutor as the multipart target.
     */
    public String getUrl() {
        return httpPost.getURI().toString();
    }

    /**
     * executeCached builds its cache key from getHash, so an upload has to run with a null cache
     * context or through execute.
     */
    @Override
    public String getHash() {
        throw new UnsupportedOperationException("Caching data uploads not supported");
    }

    @Override
    public SortedMap<String, Object> getPostParamsMap() {
        return httpPost.getPostVars();
    }
}
