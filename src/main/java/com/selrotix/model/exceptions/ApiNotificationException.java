/*
 * Turns a notification API error response into an exception carrying code 1 or 500, read from the
 * integer "code" field. Any other number makes construction throw ImpossibleConstructionException,
 * and a missing field throws JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiNotificationException extends ApiSpecificException {
    private Code code;

    /**
     * Null for instances built from a message string.
     */
    public Code getCode() {
        return code;
    }

    protected ApiNotificationException(String msg) {
        super(msg);
    }

    public ApiNotificationException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.NOTIFICATION, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
    }

    private enum Code {
        UNSUPPORTED(1),
        INTERNAL(500),
        ;

        /**
         * Returns UNSUPPORTED for 1, INTERNAL for 500 and null for anything else.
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

        Code(int code){
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
