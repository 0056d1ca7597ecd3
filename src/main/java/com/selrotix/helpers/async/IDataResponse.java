package com.selrotix.helpers.async;

import org.json.JSONObject;

/**
 * In DataResponse, getSelrotixException is null for failures other than SelrotixException. The cause
 * is then available through getException.
 */
public interface IDataResponse {
    /**
     * Returns JSON payload returned by server. By default accesible only if
     * {@link #isSuccess()} returns true. If there was problems during request or
     * payload processing then it is null.
     *
     * @return JSON response
     */
    public JSONObject getJsonResponse();

    /**
     * @return True if request was successful.
     */
    public boolean isSuccess();

    /**
     * @return Unparsed payload returned by server
     */
    public String getResponseText();

    /**
     * @return Exception encountered during request/payload processing
     */
    public Exception getSelrotixException();

    /**
     * @return Request that was send to get this response
     */
    public IRequest getRequest();
}
