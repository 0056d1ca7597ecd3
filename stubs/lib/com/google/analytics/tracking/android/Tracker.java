// Stand-in for Google Analytics SDK v2 (com.google.analytics.tracking.android.Tracker):
// a screen view is written to the log instead of being sent anywhere.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    public static final String LOG = "GAV2";

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void sendView(String screenName) {
        Log.println(analytics.debug ? Log.DEBUG : Log.VERBOSE, LOG, "view " + screenName + " (" + trackingId + ")");
    }
}
