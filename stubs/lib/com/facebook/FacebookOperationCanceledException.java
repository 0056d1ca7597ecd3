// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookOperationCanceledException),
// a sign-in service: the user closed a dialog without finishing it.
package com.facebook;

/**
 * Only the message constructor exists, unlike the SDK's class.
 */
public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
