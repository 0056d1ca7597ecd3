/*
 * Keeps the post and the file list alongside the request that DataRequest builds from the same
 * post.
 */
package com.selrotix.helpers.async;

import android.net.Uri;

import java.util.List;

public class DataUploadRequest extends DataRequest {
    private List<Uri> files;
    private CachableHttpPost httpPost;

    public DataUploadRequest(CachableHttpPost httpPost, List<Uri> files) {
        super(httpPost);
        this.httpPost = httpPost;
        this.files = files;
    }
}
