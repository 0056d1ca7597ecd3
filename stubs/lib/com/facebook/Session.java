// Stand-in for the Facebook Android SDK 3 (com.facebook.Session), a sign-in service: a session
// opens with the access token in the system property fb.token, expiring fb.expires seconds later
// (3600 when unset), and is granted the permissions asked for. Without a token the opening fails.
// Status callbacks run on the main thread, as with the SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Opens sessions at once, unlike the SDK: no login activity runs, no app id is read from the
 * context and no token is cached. The token and expiry come from system properties, every
 * requested permission is granted, and each state change is posted to the callbacks registered so
 * far. onActivityResult always returns false, as no authorization is ever pending.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;

    public Session(Context context) {
        // the token comes from system properties, nothing is read from the context
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void openForRead(OpenRequest request) {
        open(request.permissions);
    }

    public void openForPublish(OpenRequest request) {
        open(request.permissions);
    }

    private void open(List<String> requested) {
        String token = System.getProperty("fb.token");
        if (token == null || token.length() == 0) {
            changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No access token (fb.token)"));
            return;
        }
        accessToken = token;
        long expiresIn = Long.parseLong(System.getProperty("fb.expires", "3600"));
        expirationDate = new Date(System.currentTimeMillis() + expiresIn * 1000);
        grant(requested);
        changeState(SessionState.OPENED, null);
    }

    /**
     * New permissions are granted at once with no dialog. On a session that is not open, the
     * callbacks get an error and the state stays as it is.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            changeState(state, new FacebookException("Session is not open"));
            return;
        }
        grant(request.permissions);
        changeState(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    private void grant(List<String> requested) {
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * @return a copy of the granted permissions
     */
    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /**
     * No login activity is ever started, so no result belongs to this session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        permissions.clear();
        changeState(SessionState.CLOSED, null);
    }

    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> toCall;
        synchronized (callbacks) {
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        handler.post(new Runnable() {
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
            // the stand-in shows no login activity
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
