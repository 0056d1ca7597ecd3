/*
 * Stand-in for the app's host device: the app runs in Robolectric, and these calls do what a phone and
 * its user would: let the main thread and the app's background work run, start the app and sign in,
 * keep the activities' back stack as the system does, end the app's process between tests, and show
 * the screen as a PNG and as its texts.
 */
package stub.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.selrotix.comet.CometClient;
import com.selrotix.config.ActivityStack;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.AvatarsFetchTask;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.DrawablesFetchTask;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.DataRequestTask;
import com.selrotix.helpers.async.TimeKeeper;
import com.selrotix.helpers.cache.CacheDogpileProtector;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.InstallationInformation;
import com.selrotix.model.ModelTaskUsersCollection;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.chats.ChatsModel;
import com.selrotix.tr.MainActivity;
import com.selrotix.tr.MyAccountFragment;
import com.selrotix.tr.R;
import com.selrotix.tr.SearchFragment;
import com.selrotix.tr.StartNotloggedActivity;
import com.selrotix.tr.TaskViewActivity;
import com.selrotix.tr.notifications.NotificationHandler;
import com.selrotix.ui.AvatarView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stub.api.ApiServer;
import stub.comet.CometServer;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as a device would. open, follow, back, newIntent and closeApp
 * keep stack, front and started in step with the lifecycle calls. waitFor runs the main looper by
 * the real time that has passed. stopServers clears the process state through endApp before
 * stopping the servers, which are started once per JVM.
 */
public final class Host {
    private static final long WAIT = 15000;
    private static ApiServer api;
    private static CometServer comet;
    /** The app's activities as the system keeps them, newest first: its back stack. */
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    /** The one of them in front, resumed; null when none is. */
    private static ActivityController<? extends Activity> front;
    /** How the app started each activity, its intent and request code: the system hands back the activity's result under that code. */
    private static final Map<Activity, IntentForResult> started = new HashMap<Activity, IntentForResult>();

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

    /** Ends the app's process, then stops the stand-ins: the next test starts with a new process and fresh servers. */
    public static synchronized void stopServers() {
        endApp();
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
            // Each turn moves the looper's clock by the real time since the last turn, about 20
            // ms, so a task posted 500 ms ahead runs after some 25 turns.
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

    /**
     * Starts the activity the given one asked for, if any, as the system would: the activity in
     * front pauses, the new one starts and comes to the front, then the one below stops.
     */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // the same start's record; older ones a caller took only as intents are passed over
        IntentForResult forResult;
        do {
            forResult = shadowOf(from).getNextStartedActivityForResult();
        } while (forResult.intent != next);
        try {
            // an implicit intent (ACTION_VIEW of a content URI) goes where the manifest's intent-filters say
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : from.getPackageManager().resolveActivity(next, 0).activityInfo.name;
            // Unlike the system, launch modes and flags such as FLAG_ACTIVITY_CLEAR_TOP are not
            // applied here: every start opens a new instance on top of the stack.
            Activity opened = open(Class.forName(name).asSubclass(Activity.class), next);
            started.put(opened, forResult);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<? extends Activity> below = front;
        if (below != null) {
            below.pause();
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.push(c);
        front = c;
        return c.get();
    }

    /** Waits until the activity asks for another, then starts that one as the system would. */
    public static Activity next(Activity from) {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, WAIT));
        return follow(from);
    }

    /** The user starts the app, on a device with its storage mounted and its media provider: its launcher activity, once its buttons work. */
    public static StartNotloggedActivity launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        StartNotloggedActivity start = open(StartNotloggedActivity.class, null);
        assertTrue(waitFor(() -> start.findViewById(R.id.login).hasOnClickListeners(), WAIT));
        return start;
    }

    /** A user signs in from the start screen (launching the app if it is not running): the login form, the nick and password, then the main screen. */
    public static MainActivity logIn(String nick, String password) {
        Activity start = stack.isEmpty() ? launch() : stack.peek().get();
        start.findViewById(R.id.login).performClick();
        Activity login = next(start);
        ((EditText) login.findViewById(R.id.nickText)).setText(nick);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.loginSubmitButton).performClick();
        return (MainActivity) next(login);
    }

    /**
     * Once the newest activity finishes the system closes it, and the one below comes back to the
     * front with its result.
     */
    public static Activity back() {
        ActivityController<? extends Activity> top = stack.pop();
        assertTrue(waitFor(top.get()::isFinishing, WAIT));
        ActivityController<? extends Activity> below = stack.peek();
        // Only the front activity is paused and stopped here; a top that is not in front was
        // already stopped when another came to the front over it.
        if (top == front) {
            top.pause();
        }
        below.restart();
        shadowOf(below.get()).callOnActivityResult(started.remove(top.get()).requestCode, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        below.resume();
        if (top == front) {
            top.stop();
        }
        top.destroy();
        front = below;
        return below.get();
    }

    /** The system hands the intent to the (singleTop) activity and brings it to the front. */
    public static void newIntent(Activity activity, Intent intent) {
        ActivityController<? extends Activity> c = null;
        for (ActivityController<? extends Activity> each : stack) {
            if (each.get() == activity) {
                c = each;
            }
        }
        if (c == front) {
            c.pause().newIntent(intent).resume();
            return;
        }
        if (front != null) {
            front.pause();
        }
        c.restart().newIntent(intent).resume();
        if (front != null) {
            front.stop();
        }
        front = c;
    }

    /** The user leaves the app and the system closes its activities; what the app saved stays. */
    public static void closeApp() {
        if (front != null) {
            front.pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
        front = null;
    }

    /**
     * The app's process ends as the system ends it: its requests and comet connection go, and its
     * static state (singletons, caches, counters, flags) is what a new process starts with.
     */
    private static void endApp() {
        stack.clear();
        started.clear();
        front = null;
        DataRequestTask.cancelActiveTasks();
        CometClient client = ReflectionHelpers.getStaticField(CometClient.class, "instance");
        if (client != null) {
            try {
                CometClient.removeInstance();
            } catch (NullPointerException neverConnected) {
                // removeInstance needs a client that connected
            }
            // nor does a socket it left open reconnect once the server goes: scheduleReconnect sees one pending
            Timer gone = new Timer();
            gone.cancel();
            ReflectionHelpers.setField(client, "reconnectTimer", gone);
            ReflectionHelpers.setStaticField(CometClient.class, "instance", null);
        }
        TimeKeeper.unregister();
        // what the app's logout drops (StartNotloggedActivity.removeInstances)
        InstallationInformation.removeInstance();
        DataRequestFactory.removeInstance();
        StaticDataProvider.removeInstance();
        RequestsRouter.removeInstance();
        AccountConnector.removeInstance();
        UserDataProvider.removeInstance();
        if (CacheFactory.getInternalCache() != null) {
            CacheFactory.removeInstance();
        }
        ChatsModel.removeInstance();
        // and what it keeps elsewhere
        NotificationHandler.resetCounters();
        Session.setActiveSession(null);
        reset(null, ModelTaskUsersCollection.class, "authUser");
        reset(null, MyAccountFragment.class, "userDetailed");
        reset(null, SearchFragment.class, "LAST_QUERY", "LAST_USER_QUERY");
        reset(false, SearchFragment.class, "dontReload", "tooShort", "showToasts", "zeroResults", "showResults", "enterFromEditText");
        reset(false, TaskViewActivity.class, "isBackSearch");
        reset(false, DialogHandler.class, "dialogIsShown");
        reset(null, CacheDogpileProtector.class, "instance");
        reset(null, ActivityStack.class, "instance");
        for (Class<?> images : new Class<?>[] {DrawablesFetchTask.class, AvatarsFetchTask.class}) {
            ReflectionHelpers.<Map<?, ?>>getStaticField(images, "cache").clear();
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(AvatarView.class, "prevResults").clear();
    }

    private static void reset(Object value, Class<?> cls, String... fields) {
        for (String field : fields) {
            ReflectionHelpers.setStaticField(cls, field, value);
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
        // createBitmap throws for a zero size, which a root not yet laid out has; the floor of 1
        // gives a 1×1 image instead.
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
        // An invisible or gone view is skipped together with all its children, and an empty
        // TextView's hint is not taken.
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
