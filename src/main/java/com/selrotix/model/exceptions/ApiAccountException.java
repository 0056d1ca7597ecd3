/*
 * Turns an account API error response into an exception by reading its integer "code" field and
 * mapping it onto a known code. Only code 111, account creation errors, also reads per-field
 * validation messages from "validation_errors". An unknown code makes construction throw
 * ImpossibleConstructionException, and a missing or non-numeric "code" throws JSONException.
 */
package com.selrotix.model.exceptions;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiAccountException extends ApiSpecificException {
    private Code code;
    private RegisterValidationErrors validationErrors =  null;

    public ApiAccountException(DataResponse response) throws JSONException, ImpossibleConstructionException {
        super(ExceptionType.ACCOUNT, response);

        JSONObject json = response.getJsonResponse();

        int intCode = json.getInt("code");
        code = Code.fromInt(intCode);
        // Example: code 116 maps to AUTHORIZE_MERGE_ALREADY_BOUND and leaves validationErrors
        // null, while code 999 matches nothing and throws.
        if(code == null)
            throw new ImpossibleConstructionException("code: " + intCode + " was unexpected");

        if(code == Code.AUTHORIZE_CREATE_ACCOUNT_ERRORS)
            validationErrors = new RegisterValidationErrors(json.optJSONObject("validation_errors"));
    }

    /**
     * Leaves code and validationErrors null.
     */
    protected ApiAccountException(String msg) {
        super(msg);
    }

    public RegisterValidationErrors getValidationErrors() {
        return validationErrors;
    }

    private enum Code {
        AUTHORIZE_CREATE_ACCOUNT_ERRORS(111), //user did something wrong
        AUTHORIZE_MERGE_ALREADY_BOUND(116), //existing account already bound to foreign fb account
        NO_GRADE_ID(123),
        NO_BIRTH_DATE(124),
        UNACCEPTED_TERMS(125),
        INTERNAL(122)
        ;

        /**
         * Scans every constant in order and returns null when none has the number.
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

    public class RegisterValidationErrors {
        private JSONObject jsonObject = null;
        private String emailError = null;
        private String nickError = null;
        private String passwordError = null;

        /**
         * A null object leaves every getter returning null. Absent keys also give null, because
         * optString is given null as its fallback.
         */
        public RegisterValidationErrors(JSONObject obj){
            if(obj == null) return;

            jsonObject = obj;
            // The email error is read from the "username" key.
            emailError = obj.optString("username", null);
            nickError = obj.optString("nick", null);
            passwordError = obj.optString("password", null);
        }

        public String getEmailError() {
            return emailError;
        }

        public String getNickError() {
            return nickError;
        }

        public String getPasswordError() {
            return passwordError;
        }

        public JSONObject getJSONObject() {
            return jsonObject;
        }

    }
}
