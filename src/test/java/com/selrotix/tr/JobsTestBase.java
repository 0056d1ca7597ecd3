/*
 * Shared base for the Robolectric job tests. Before each test it starts the stub servers through
 * Host and keeps the ApiServer so subclasses can seed its state, and after each test it stops
 * them. Static helpers act as a user would: tapping a bottom tab, pulling a list with made-up
 * touch events, and finding visible text in a view tree. shows builds on find to check the screen
 * Host reports.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import stub.api.ApiServer;
import stub.host.Host;

/** What the job tests share: a fresh app process and stand-in servers for each test, and what a user sees and does. */
public abstract class JobsTestBase {
    protected static final long WAIT = 15000;

    /**
     * Set anew before every test, so each test seeds users and tasks into a fresh state.
     */
    protected ApiServer api;

    @Before
    public void startServers() throws Exception {
        api = Host.startServers();
    }

    @After
    public void stopServers() {
        Host.stopServers();
    }

    /** Taps the main screen's bottom tab. */
    public static void bottomTab(Activity main, int index) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    /** Pulls the list down from its top and lets go, as a user refreshes it. */
    public static void pull(View list) {
        // All events share one down time t, and each move's event time is offset by its y, so the
        // whole gesture spans 500 ms.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        // Twenty moves step 20 px from y=40 to y=420, a 400 px drag down from the touch at y=20.
        for (int y = 40; y <= 420; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 420, 0));
    }

    /** The first visible text view in the tree that contains the text. */
    public static View find(View v, String text) {
        // A view that is not visible prunes its whole subtree, so text inside a hidden parent is
        // never found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so the first match in layout order is returned.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Whether the screen the user sees (the showing dialog, else the activity's window) shows the text. */
    public static boolean shows(Activity a, String text) {
        return find(Host.screen(a), text) != null;
    }
}
