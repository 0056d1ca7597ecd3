/*
 * Stand-in for the app's host device: the app runs in Robolectric, and these calls do what a phone and
 * its user would: let the main thread and the app's background work run, follow the activities the app
 * starts, and show the screen as a PNG and as its texts.
 */
package stub.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import stub.api.ApiServer;
import stub.comet.CometServer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static ApiServer api;
    private static CometServer comet;

    private Host() {
    }

    /**
     * Starts the API stand-in on -Dstub.port (default 8765) and the comet stand-in on -Dcomet.port,
     * sharing its state, as the device's network would have it, and
     * makes the JVM answer as Android does where the app relies on it.
     */
    public static synchronized ApiServer startServers() throws IOException {
        try {
            // Android's URL.getContent() gives an image's stream; the JVM's would give an AWT image source.
            URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            } : null);
        } catch (Error alreadySet) {
            // set once per JVM
        }
        if (api == null) {
            api = ApiServer.start(Integer.getInteger("stub.port", 8765));
            comet = CometServer.start(api.state, api.cometPort);
        }
        return api;
    }

    public static synchronized void stopServers() {
        if (api != null) {
            comet.stop();
            api.stop();
            api = null;
        }
    }

    /**
     * Runs the main looper, with the app's threads working meanwhile, until the condition holds. The
     * device's clock moves on with real time, so the app's delayed work and timers run as on a phone.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the main thread run for a while, as time passes for a user. */
    public static void pass(long ms) {
        waitFor(() -> false, ms);
    }

    /** Starts the activity the given one asked for, if any, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            // an implicit intent (ACTION_VIEW of a content URI) goes where the manifest's intent-filters say
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : from.getPackageManager().resolveActivity(next, 0).activityInfo.name;
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The view a user sees: the showing dialog, else the activity's window. */
    public static View screen(Activity activity) {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    public static void savePng(View view, File file) throws IOException {
        View root = view.getRootView();
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts shown in the view's tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
