// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState), a sign-in service.
package com.facebook;

/**
 * Lacks the SDK's OPENING and CREATED_TOKEN_LOADED states.
 */
public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
