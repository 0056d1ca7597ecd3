// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookException), a sign-in service.
package com.facebook;

/**
 * Only the message constructor exists; the SDK's class also takes a cause.
 */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
