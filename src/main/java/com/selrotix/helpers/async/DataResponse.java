package com.selrotix.helpers.async;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds either a success (JSON, raw text, request) or a failure (exception and its class).
 * Serializable so successes can be stored in the internal cache.
 */
public class DataResponse implements IDataResponse, Serializable {
    private static final long serialVersionUID = 883097492324088828L;

    public static final String LOG = "DataResponse";

    /**
     * JSONObject is not Serializable, so it is written by hand as a UTF string, or one too long for
     * that as a String object. writeObject and readObject must keep the same order.
     */
    private transient JSONObject jsonResponse;
    private Exception exception;
    private IRequest request;
    private String responseText;
    private SelrotixException selrotixException;
    private boolean success = false;
    private Class<? extends Exception> exceptionClazz;

    /**
     * Failure responses keep success false and jsonResponse null.
     */
    private DataResponse(Exception e, Class<? extends Exception> exceptionClazz) {
        super();
        this.exception = e;
        this.exceptionClazz = exceptionClazz;
    }

    public DataResponse(String responseText, JSONObject jsonResponse, IRequest request) {
        super();

        // jsonResponse must not be null. The log shows at most 180 chars: a 500-char JSON logs its
        // first 180 plus "...".
        String jsonToString = jsonResponse.toString();
        ZLog.v(LOG, "constructor  json: " + ((jsonToString.length() > 180) ? jsonToString.substring(0, 180) + "..." : jsonToString));

        this.success = true;
        this.jsonResponse = jsonResponse;
        this.responseText = responseText;
        this.request = request;
    }

    public DataResponse(SelrotixException e) {
        // Only SelrotixException failures fill getSelrotixException. Other failures leave it null
        // and expose the cause through getException.
        this(e, SelrotixException.class);
        this.selrotixException = e;
    }

    public DataResponse(IOException e) {
        this(e, IOException.class);
    }

    public DataResponse(ClientProtocolException e) {
        this(e, ClientProtocolException.class);
    }

    public DataResponse(InterruptedException e) {
        this(e, InterruptedException.class);
    }

    public DataResponse(JSONException e) {
        this(e, JSONException.class);
        ZLog.d(LOG, "constructor     " + e.getMessage());
    }

    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponseText() {
        return responseText;
    }

    public SelrotixException getSelrotixException() {
        return selrotixException;
    }

    public Class<? extends Exception> getExceptionClazz() {
        return exceptionClazz;
    }

    public Exception getException() {
        return exception;
    }


    public IRequest getRequest() {
        return request;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Malformed JSON leaves jsonResponse null and does not fail deserialization. An empty
            // text stands before one too long for writeUTF, which follows as a String object.
            String text = in.readUTF();
            this.jsonResponse = new JSONObject(text.length() > 0 ? text : (String) in.readObject());
        } catch (JSONException e) {
            ZLog.printStackTrace(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Needs a non-null jsonResponse, which only success responses have. writeUTF refuses a
        // text whose encoding exceeds 65535 bytes before writing anything.
        String text = jsonResponse.toString();
        try {
            out.writeUTF(text);
        } catch (UTFDataFormatException e) {
            out.writeUTF("");
            out.writeObject(text);
        }
    }
}
