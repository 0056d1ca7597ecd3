// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.WebDialog), a sign-in service's
// dialog: with recipients in its "to" parameter it completes with a new request id (values
// "request"); with none nobody is picked and it completes as cancelled. It completes on the main
// thread and shows no window.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Unlike the SDK's WebDialog, which is a Dialog showing a web page, this shows nothing and ignores
 * the context, session and action given to Builder. Request ids come from one counter, starting at
 * 1, shared by all dialogs.
 */
public class WebDialog {
    private static long lastRequestId = 0;

    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Bundle params, OnCompleteListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String to = params.getString("to");
                if (to == null || to.trim().length() == 0) {
                    listener.onComplete(null, new FacebookOperationCanceledException("No recipients picked"));
                    return;
                }
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(++lastRequestId));
                listener.onComplete(values, null);
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Bundle params;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle params) {
            this.params = params;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(params, listener);
        }
    }
}
