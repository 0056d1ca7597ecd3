/*
 * Turns the JSON of a response_new_ext event into a ModelResponse taken from its "response"
 * member. The resulting model is built once in the constructor, and the getter returns it.
 */
package com.selrotix.comet.model.pubsub;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelResponse;
import com.selrotix.tr.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseNewExt implements Serializable {

    public final static String LOG = "ResponseNewExt";
    public final static String EVENT_NAME = "response_new_ext";

    private static final long serialVersionUID = -3367696227359696402L;
    /**
     * Non-null after construction, because a failure in the constructor throws instead of leaving
     * it unset.
     */
    private ModelResponse zadaneResponse;

    public ResponseNewExt(JSONObject json) throws SelrotixException {
        try {
            // Event JSON must wrap the response under "response". On failure the whole JSON is
            // logged and a SelrotixException is thrown.
            this.zadaneResponse = new ModelResponse(json.getJSONObject("response"));

        } catch (JSONException e) {
            // The logged text joins the error message and the whole event JSON with no separator
            // between them.
            ZLog.d(LOG, e.getMessage() + "orig json: " + json);
            throw new SelrotixException(R.string.exception_json);
        }
    }

    public ModelResponse getZadaneResponse() {
        return zadaneResponse;
    }

}
