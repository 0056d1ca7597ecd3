package com.selrotix.helpers.async;

import java.util.SortedMap;

/**
 * Request contract: a hash for cache keys, the post, and its sorted parameters.
 */
public interface IRequest {
    public String getHash();
    public CachableHttpPost getHttpPost();
    public SortedMap<String, Object> getPostParamsMap();
}
