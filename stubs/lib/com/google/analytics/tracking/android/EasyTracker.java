// Stand-in for Google Analytics SDK v2 (com.google.analytics.tracking.android.EasyTracker):
// activity starts are tracked as screen views on the default tracker, with no network.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

/**
 * Reads no analytics.xml: every activityStart sends a view named by the class, and activityStop
 * only logs.
 */
public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public static Tracker getTracker() {
        return GoogleAnalytics.get().getDefaultTracker();
    }

    public void activityStart(Activity activity) {
        getTracker().sendView(activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.v(Tracker.LOG, "stop " + activity.getClass().getSimpleName());
    }
}
