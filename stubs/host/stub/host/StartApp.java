/*
 * Stand-in for launching the app on a device: Robolectric creates the launcher activity,
 * StartNotloggedActivity, the start chain runs, and the screen it reaches is saved as
 * target/start.png and its texts printed. The stand-in servers run in-process unless
 * -Dhost.external=true says they are already running. Run: see README.md.
 */
package stub.host;

import android.app.Activity;

import com.selrotix.tr.StartNotloggedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Follows up to five starts. Before each it waits a quarter of host.wait, then the whole of it
 * again if none came (default 8000: 2 s, then 8 s).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (!Boolean.getBoolean("host.external")) {
            Host.startServers();
        }
        Activity activity = Robolectric.buildActivity(StartNotloggedActivity.class).setup().get();
        long waitMs = Long.getLong("host.wait", 8000);
        for (int step = 0; step < 5; step++) {
            Host.pass(waitMs / 4);
            Activity next = Host.follow(activity);
            if (next == null) {
                Host.pass(waitMs);
                next = Host.follow(activity);
            }
            if (next == null) {
                break;
            }
            activity = next;
        }
        File png = new File(System.getProperty("host.png", "target/start.png"));
        Host.savePng(Host.screen(activity), png);
        System.out.println("Screen: " + activity.getClass().getName() + (Host.dialog() != null ? " (dialog)" : ""));
        for (String text : Host.texts(Host.screen(activity))) {
            System.out.println("  " + text);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
