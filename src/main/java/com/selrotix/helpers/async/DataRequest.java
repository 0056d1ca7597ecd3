/*
 * Wraps an HTTP request for execution and refuses a CachableHttpPost that has not been locked, so
 * its body and hash are already fixed. Other request kinds, such as a GET, are accepted, but the
 * three post-specific accessors throw UnsupportedOperationException for them.
 */
package com.selrotix.helpers.async;

import java.io.Serializable;
import java.util.List;
import java.util.SortedMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

public class DataRequest implements IRequest, Serializable {
    private static final long serialVersionUID = 4934579977808269879L;
    
    private HttpRequestBase rawRequest;
    
    public DataRequest(final HttpRequestBase rawRequest, List<NameValuePair> postParams) {
        if (rawRequest instanceof CachableHttpPost && (!((CachableHttpPost) rawRequest).isLocked())) {
            throw new RuntimeException("Cannot proceed on not locked http POST request");
        }
        this.rawRequest = rawRequest;
    }

    public DataRequest(final HttpRequestBase rawRequest) {
        this(rawRequest, null);
    }

    public HttpRequestBase getRawRequest() {
        return rawRequest;
    }

    public void setRawRequest(HttpRequestBase rawRequest) {
        this.rawRequest = rawRequest;
    }

    @Override
    public SortedMap<String, Object> getPostParamsMap() {
        if (!(rawRequest instanceof CachableHttpPost)) {
            throw new UnsupportedOperationException("Rawrequest is not a http post");
        }
        return ((CachableHttpPost)rawRequest).getPostVars();
    }

    @Override
    public String getHash() {
        if (!(rawRequest instanceof CachableHttpPost)) {
            throw new UnsupportedOperationException("Rawrequest is not a http post");
        }
        // Delegates to the post, which computes the MD5 on the first call and caches it.
        return ((CachableHttpPost)rawRequest).getHash(); 
    }

    @Override
    public CachableHttpPost getHttpPost() {
        if (!(rawRequest instanceof CachableHttpPost)) {
            throw new UnsupportedOperationException("Rawrequest is not a http post");
        }
        return (CachableHttpPost) rawRequest;
    }
}
