/*
 * Builds an HTTP POST whose form parameters are gathered in a key-sorted map and then frozen by
 * lock(), which builds the UTF-8 url-encoded entity from them. Once locked, the request exposes
 * its name-value pairs and an MD5 hash of the URL joined with the encoded body. Because keys are
 * sorted, equal requests give equal hashes whatever order their parameters were added in. The pair
 * and hash getters throw until lock() has run, and lock() may run only once.
 */
package com.selrotix.helpers.async;

import com.selrotix.helpers.HashHelper;
import com.selrotix.helpers.HttpHelper;
import com.selrotix.helpers.ZLog;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class CachableHttpPost extends HttpPost implements Serializable {
    public static final String        LOG               = "CachableHttpPost";
    private static final long         serialVersionUID  = 637763686306592326L;

    /**
     * Values are either a String or a Collection of Strings; the TreeMap keeps keys sorted, which
     * fixes the order of pairs in the body and hence the hash. Putting a key again replaces its
     * earlier value.
     */
    private SortedMap<String, Object> postVars          = new TreeMap<String, Object>();
    private boolean                   isLocked          = false;

    /**
     * Transient, so after deserialization it is null and getNvPairs rebuilds it from postVars.
     */
    private transient List<NameValuePair>     nvPairs;
    private String                    fullHash;
    private String                    hash;

    public CachableHttpPost() {
        super();
    }

    public CachableHttpPost(String uri) {
        super(uri);
    }

    public CachableHttpPost(URI uri) {
        super(uri);
    }

    public void put(String var, String val) {
        postVars.put(var, val);
    }

    public void put(String var, Collection<String> arrayOfVals) {
        postVars.put(var, arrayOfVals);
    }

    public void lock() {
        if (isLocked) {
            throw new RuntimeException("Cannot lock one request twice");
        }
        isLocked = true;
        // The entity is built from postVars as they stand at this moment.
        calculateNvPairs();
    }

    private void calculateNvPairs() {
        nvPairs = new LinkedList<NameValuePair>();
        for (String postVar : postVars.keySet()) {
            Object postVal = postVars.get(postVar);

            // A null value, or a value of any other type, matches neither branch and is left out
            // of the body.
            if (postVal instanceof String) {
                nvPairs.add(new BasicNameValuePair(postVar, (String) postVal));
            } else if (postVal instanceof Collection<?>) {
                // Each element becomes its own pair under the same name, e.g. tags holding x and y
                // gives tags=x&tags=y.
                Collection<String> postArr = (Collection<String>) postVal;
                for (String postSingleElem : postArr) {
                    nvPairs.add(new BasicNameValuePair(postVar, postSingleElem));
                }
            }
        }

        UrlEncodedFormEntity tmpEntity = null;
        try {
            tmpEntity = new UrlEncodedFormEntity(nvPairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // If the encoding is rejected, the stack trace is logged and a null entity is set
            // below.
            ZLog.printStackTrace(e);
        }

        this.setEntity(tmpEntity);
    }

    private void calculateHash() {
        try {
            // For postVars b=2 and a=1 the hashed text is the URL, then ----, then a=1&b=2,
            // because the sorted map puts a first.
            fullHash = getUrl() + "----" + HttpHelper.inputStreamToString(getEntity().getContent());
            hash = HashHelper.md5(fullHash);
        } catch (IllegalStateException e) {
            ZLog.printStackTrace(e);
        } catch (IOException e) {
            ZLog.printStackTrace(e);
        }
    }

    public List<NameValuePair> getNvPairs() {
        if (!isLocked) {
            throw new RuntimeException("Request not locked");
        }
        if (nvPairs == null) {
            calculateNvPairs();
        }
        return nvPairs;
    }

    public String getHash() {
        if (!isLocked) {
            throw new RuntimeException("Request not locked");
        }
        // Computed on the first call and cached; later calls return the stored value.
        if (hash == null) {
            calculateHash();
        }

        ZLog.d(LOG, "hash: " + hash);
        return hash;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void putMany(final Map<String, String> addlPostParams) {
        // Each entry goes through put, so a key already present is overwritten.
        for (String var : addlPostParams.keySet()) {
            put(var, addlPostParams.get(var));
        }
    }

    public String getUrl() {
        return this.getURI().toString();
    }

    public SortedMap<String, Object> getPostVars() {
        return postVars;
    }
}
