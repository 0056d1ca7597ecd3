/*
 * Turns a community API error response into an exception by mapping its integer "code" field onto
 * code 10, 11 or 12. Any other number makes construction throw ImpossibleConstructionException,
 * and a missing field throws JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCommunityException extends ApiSpecificException{
    private Code code;

    private enum Code {
        MALFORMED_PARAMS(10),
        INTERNAL_ERROR_BUDDIES_ID(11),
        INTERNAL_ERROR_LAST_ID(12),
        ;

        /**
         * Scans the constants in order; for example, 12 gives INTERNAL_ERROR_LAST_ID and 13 gives
         * null.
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

    public Code getCode() {
        return code;
    }

    /**
     * Leaves code null.
     */
    protected ApiCommunityException(String msg) {
        super(msg);
    }

    public ApiCommunityException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.COMMUNITY, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
    }
}
