/*
 * Turns a buddies API error response into an exception carrying one of the codes 0 to 8, read from
 * the response's integer "code" field. A missing field throws JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiBuddiesException extends ApiSpecificException {
    private Code code;

    /**
     * Null for instances built from a message string.
     */
    public Code getCode() {
        return code;
    }

    public enum Code {
        UNKNOWN(0),
        UNSUPPORTED(1),
        SAVE_FAIL(2),
        COMMIT_FAIL(3),
        INV_SAVE_FAIL(4),
        DELETE_FAIL(5),
        INV_DELETE_FAIL(6),
        VALIDATION_FAIL(7),
        HIDE_FAIL(8),
        ;

        /**
         * Returns the constant with this number, or null; for example, 4 gives INV_SAVE_FAIL.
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

    protected ApiBuddiesException(String msg) {
        super(msg);
    }

    public ApiBuddiesException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.BUDDIES, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        // Any number outside 0 to 8 makes construction fail, so no instance is built from a
        // response without a valid code.
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
    }
}
