/*
 * Turns a generic API error response into an exception by mapping its integer "code" field onto
 * the listed codes, each of which also says whether the error is fatal. Only APP_DISABLED,
 * INVALID_TOKEN and DELETED_TOKEN are fatal. Unknown numbers throw
 * ImpossibleConstructionException, and a missing field throws JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiGenericException extends ApiSpecificException {
    private static final long serialVersionUID = -2651073102342481928L;

    private Code code;

    /**
     * Example: a response with code 1020 gives INVALID_TOKEN, so this returns true, while code
     * 1022 returns false.
     */
    public boolean isFatal() {
        return code.isFatal();
    }

    protected ApiGenericException(String msg) {
        super(msg);
    }

    public ApiGenericException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.GENERIC, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
    }

    private enum Code {
        APP_DISABLED(1010, true),
        FUNCTION_DISABLED(1011),
        INVALID_TOKEN(1020, true),
        DELETED_TOKEN(1021, true),
        NO_SUCH_USER(1022),
        USER_DELETED(1023),
        AUTH_EXCEPTION(1025),
        NO_PRIVILEGES(1026),
        UNSUPPORTED_PROTOCOL_EXCEPTION(1030),
        UNSUPPORTED_OPERATION_EXCEPTION(1031),
        OTHER_ERROR(1100),
        MISSING_PARAMS(1400),
        INTERNAL_SERVER_ERROR(1500),
        MALFORMED_REQUEST(1600),
        ;

        /**
         * Scans the constants in order and returns null when none matches; for example, 1500 gives
         * INTERNAL_SERVER_ERROR.
         */
        public static Code fromInt(int code) {
            for(int i = 0; i < Code.values().length; i++) {
                if(Code.values()[i].getCode() == code) {
                    return Code.values()[i];
                }
            }
            return null;
        }

        private int code;
        private boolean isFatal;

        /**
         * A code given without a flag is not fatal.
         */
        Code(int code) {
            this(code, false);
        }
        Code(int code, boolean isFatal){
            this.code = code;
            this.isFatal = isFatal;
        }

        public int getCode() {
            return this.code;
        }

        public boolean isFatal() {
            return this.isFatal;
        }
    }
}
