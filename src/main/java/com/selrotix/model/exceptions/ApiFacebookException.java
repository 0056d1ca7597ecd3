/*
 * Turns a Facebook-related API error response into an exception by reading the integer "code"
 * field and matching it against the listed codes. A number with no matching constant, such as 111,
 * makes construction throw ImpossibleConstructionException. A missing or non-numeric field throws
 * JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiFacebookException extends ApiSpecificException {
    private Code code;

    /**
     * The numbers are spaced unevenly, so only the exact values listed match: 75 and 114 are
     * valid, but 76 is not.
     */
    private enum Code {
        TOKEN_DOWNLOAD(10),
        TOKEN_DECODE(20),
        TOKEN_OTHER_ERROR(30),
        QUERY_DOWNLOAD(40),
        QUERY_DECODE(50),
        QUERY_INVALID_TOKEN(60),
        QUERY_OTHER_ERROR(70),
        QUERY_INVALID_STATUS(75),
        APPREQUESTS_RESPONSE_MALFORMED(80),
        APPREQUESTS_DEFECTIVE_ENTRY(90),
        USERDATA_FIELDS_MISSING(100),
        BOUNDED_TO_ANOTHER_USER(110),
        PRIVILEGE_ESCALATION(114),
        AUTHORIZE_MERGE_ACCOUNT_ERRORS(115),
        AUTHORIZE_MERGE_ALREADY_BOUND(116),
        NOT_BOUND_WITH_FB(117),
        DELETED(118),
        APP_UNAUTHORIZED(120),
        NOT_FRIENDS(130),
        FRIENDS_LIST_ERROR(131),
        FRIEND_ALREADY_HIDDEN(132),
        UNABLE_TO_SAVE(133),
        FRIEND_ALREADY_INVITED(134),
        FRIENDS_LIST_EMPTY(135)
        ;

        /**
         * Returns the first constant whose number matches, or null.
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
    protected ApiFacebookException(String msg) {
        super(msg);
    }

    public ApiFacebookException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.FACEBOOK, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");
    }
}
