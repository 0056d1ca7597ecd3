/*
 * Adds paging reads over a DataRequest's post parameters: the list name under "list" and the last
 * seen id under "last_id". A missing last id marks the first page.
 */
package com.selrotix.helpers.async;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

public class PaginableDataRequest extends DataRequest {
    public PaginableDataRequest(Context context, HttpRequestBase rawRequest, List<NameValuePair> postParams) {
        super(rawRequest, postParams);
    }

    public PaginableDataRequest(Context context, HttpRequestBase rawRequest) {
        super(rawRequest);
    }

    /**
     * Returns name of the list (for cache storage)
     */
    public String getListName() {
        // Returns null when there is no "list" parameter.
        return getPostParamsMap().containsKey("list") ? getPostParamsMap().get("list").toString() : null;
    }

    /**
     * For example, a "last_id" of "42" gives 42, a missing one gives null, and a non-numeric value
     * throws NumberFormatException.
     */
    public Integer getLastId() {
        return getPostParamsMap().containsKey("last_id") ? Integer.valueOf(getPostParamsMap().get("last_id").toString()) : null;
    }

    public boolean isFirstRequest() {
        return getLastId() == null;
    }
}
