// Stand-in for the app's JSON API server: an API failure, answered as
// {"success":false,"exception_type":T,"code":C[,"validation_errors":{...}]}.
package stub.api;

import org.json.JSONObject;

public class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    /** exception_type 1: generic codes (1010, 1020 and 1021 log the user out). */
    public static final int GENERIC = 1;

    public final int type;
    public final int code;
    public final JSONObject validationErrors;

    public ApiError(int type, int code, JSONObject validationErrors) {
        super("exception_type " + type + ", code " + code);
        this.type = type;
        this.code = code;
        this.validationErrors = validationErrors;
    }

    public ApiError(int type, int code) {
        this(type, code, null);
    }

    public static ApiError generic(int code) {
        return new ApiError(GENERIC, code);
    }

    public JSONObject toJson() {
        JSONObject o = Http.obj("success", false, "exception_type", type, "code", code);
        return validationErrors == null ? o : Http.put(o, "validation_errors", validationErrors);
    }
}
