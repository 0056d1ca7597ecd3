// Stand-in for Google Analytics SDK v2 (com.google.analytics.tracking.android.GoogleAnalytics):
// plain screen tracking with no network; every tracker it hands out is non-null.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The context is ignored, and setDebug only stores a flag. With no default set, getDefaultTracker
 * makes and keeps a tracker with a null id.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private Tracker defaultTracker;
    boolean debug;

    public static GoogleAnalytics getInstance(Context context) {
        return get();
    }

    static synchronized GoogleAnalytics get() {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /**
     * The tracker set with setDefaultTracker, else one without a tracking id.
     */
    public synchronized Tracker getDefaultTracker() {
        if (defaultTracker == null) {
            defaultTracker = getTracker(null);
        }
        return defaultTracker;
    }

    public synchronized void setDefaultTracker(Tracker tracker) {
        defaultTracker = tracker;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
