/*
 * Turns a model-view API error response into an exception by mapping its integer "code" field onto
 * code 1, 2, 3 or 666. Any other number makes construction throw ImpossibleConstructionException,
 * and a missing field throws JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiModelViewException extends ApiSpecificException {
    public Code getCode() {
        return code;
    }

    private enum Code {
        WRONG_ANDROID_USER(1),
        PRIVILAGE_ESCALATION(2),
        LOGIN_ERROR(3),
        UNKNOWN_ERROR(666),
        ;

        /**
         * Scans the constants in order; for example, 666 gives UNKNOWN_ERROR and 4 gives null.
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

    private Code code;

    /**
     * Leaves code null.
     */
    protected ApiModelViewException(String msg) {
        super(msg);
    }

    public ApiModelViewException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.MODEL_VIEW, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
    }
}
