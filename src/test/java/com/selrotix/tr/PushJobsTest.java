/*
 * Tests push notifications and leaving the app by acting as the push service. A RECEIVE broadcast
 * carrying regId, type and extra goes to the app's receiver, and runServices then runs every
 * service the app started until each stops itself, so whatever they post can be checked. Each test
 * first logs ala in through logIn, which waits until the registration id GCMRegistrar holds
 * matches the one stored on the stub server. shown reads a notification's texts, open replays its
 * tap into the main activity, and assertLandsOn checks the bottom tab, action-bar tab and pager
 * page that follow.
 */
package com.selrotix.tr;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;
import com.selrotix.helpers.async.cb.BaseDataCallback0;
import com.selrotix.tr.notifications.NotificationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30 (push notifications) and J31 (leave the app). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends JobsTestBase {
    private Application app;
    private int olaId, elaId;
    /**
     * Set by logIn; open and assertLandsOn need logIn to have run first.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // pushes come from the push service, which holds the permission the app's receiver asks for
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        synchronized (api.state) {
            // ala is the user who logs in; only ola's and ela's ids are kept, for the avatar paths
            // in their messages.
            api.state.addUser("ala@example.com", "ala", "secret1", 1, 2000, 1);
            olaId = api.state.addUser("ola@example.com", "ola", "secret1", 1, 2000, 1).id;
            elaId = api.state.addUser("ela@example.com", "ela", "secret1", 1, 2001, 1).id;
        }
    }

    @Test
    public void j30_messagePushShowsTheCountAndOpensFriends() throws Exception {
        logIn();
        String regId = GCMRegistrar.getRegistrationId(app);
        // A non-empty id shows registration finished, and the server must hold that same id.
        assertTrue(regId.length() > 0);
        assertEquals(regId, pushIdOnServer());

        // Two senders' messages fold into one notification under ID_NEW_MESSAGE, counting 2 and
        // naming both.
        push(regId, "new_message", message("ola", olaId));
        push(regId, "new_message", message("ela", elaId));
        List<String> texts = shown(NotificationHandler.ID_NEW_MESSAGE);
        assertTrue(texts.toString(), texts.contains(plural(R.plurals.number_of_new_messages, 2)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.notif_new_message_text_they, "ola i ela")));

        open(NotificationHandler.ID_NEW_MESSAGE);
        assertLandsOn(MainActivity.TAB_COMMUNITY, R.id.pager_community, 1);

        // a notification for the invitations upper tab lands there
        Intent invitations = new Intent(main, MainActivity.class);
        invitations.putExtra("notification", "gcm");
        invitations.putExtra("tab", MainActivity.TAB_COMMUNITY);
        invitations.putExtra("uppTab", 0);
        Host.newIntent(main, invitations);
        assertLandsOn(MainActivity.TAB_COMMUNITY, R.id.pager_community, 0);
    }

    @Test
    public void answerAndNotificationPushesOpenMyTasksAndMyAccount() throws Exception {
        logIn();
        String regId = GCMRegistrar.getRegistrationId(app);
        // The answer's notification is looked up at ID_NEW_TASK_RESP + 1, not at the base id; the
        // two empty new_notification pushes fold into one notification counting 2.
        push(regId, "new_task_resp",
                "{\"taskId\":\"12\",\"responderGender\":2,\"responderNick\":\"ola\",\"content\":\"x = 4\"}");
        push(regId, "new_notification", "");
        push(regId, "new_notification", "");

        int answerId = NotificationHandler.ID_NEW_TASK_RESP + 1;
        List<String> answer = shown(answerId);
        assertTrue(answer.toString(), answer.contains(app.getString(R.string.notif_new_task_response_title_he, "ola")));
        assertTrue(answer.toString(), answer.contains("x = 4"));
        List<String> notes = shown(NotificationHandler.ID_NEW_NOTIFICATION);
        assertTrue(notes.toString(), notes.contains(plural(R.plurals.number_of_new_notifications, 2)));

        // the older notification keeps its own tap action after newer ones arrived
        open(answerId);
        // The answer lands on the profile's page 1 and the notifications on page 0.
        assertLandsOn(MainActivity.TAB_PROFILE, R.id.pager_profile, 1);
        open(NotificationHandler.ID_NEW_NOTIFICATION);
        assertLandsOn(MainActivity.TAB_PROFILE, R.id.pager_profile, 0);
    }

    @Test
    public void pushForAnotherRegistrationShowsNothingAndResendsTheOwnId() throws Exception {
        logIn();
        String own = GCMRegistrar.getRegistrationId(app);
        synchronized (api.state) {
            // the server still holds an id this installation had before
            api.state.pushes.values().iterator().next().pushId = "old-id";
        }

        // The push names the old id, not own, so nothing is shown and the app sends own back to
        // the server.
        push("old-id", "new_message", message("ola", olaId));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The resend happens in the background, so the server's id is polled for up to 10 s.
        assertTrue(Host.waitFor(() -> own.equals(pushIdOnServer()), 10000));

        // with the server out of reach, dropping the other id fails quietly
        api.stop();
        push("old-id", "new_message", message("ola", olaId));
        // Time passes so the failing request runs; the test only needs no exception to escape.
        Host.pass(1000);
    }

    @Test
    public void dismissingANotificationResetsTheCounters() throws Exception {
        logIn();
        String regId = GCMRegistrar.getRegistrationId(app);
        push(regId, "new_message", message("ola", olaId));
        push(regId, "new_message", message("ela", elaId));

        // Fires the delete intent as the system does when the user swipes the notification away,
        // and runs the service it starts.
        shadowOf(notifications()).getNotification(NotificationHandler.ID_NEW_MESSAGE).deleteIntent.send();
        runServices();

        // After the reset only ela's message counts: a count of 1 and the single-sender text for
        // her.
        push(regId, "new_message", message("ela", elaId));
        List<String> texts = shown(NotificationHandler.ID_NEW_MESSAGE);
        assertTrue(texts.toString(), texts.contains(plural(R.plurals.number_of_new_messages, 1)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.notif_new_message_text_she, "ela")));
    }

    @Test
    public void pushAfterLogoutIsIgnored() throws Exception {
        logIn();
        String regId = GCMRegistrar.getRegistrationId(app);

        // what the profile's logout button ends with
        app.sendBroadcast(new Intent(BaseDataCallback0.BROADCAST_INTENT));
        // The broadcast finishes main; runServices then runs what it started before the push
        // arrives.
        assertTrue(Host.waitFor(() -> main.isFinishing(), 5000));
        runServices();

        push(regId, "new_notification", "");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void j31_backFromAddTaskReturnsToStreamAndBackFromStreamEndsTheApp() throws Exception {
        MainActivity m = logIn();
        // the user opened the app from a push notification meanwhile
        push(GCMRegistrar.getRegistrationId(app), "new_message", message("ola", olaId));
        open(NotificationHandler.ID_NEW_MESSAGE);
        TabHost tabs = (TabHost) m.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        // Tab 2 opens a dialog whose content button switches to the add-task tab.
        Host.dialog().findViewById(R.id.contentButton).performClick();
        assertEquals(MainActivity.TAB_ADDTASK, tabs.getCurrentTabTag());

        // The first back from add-task goes to the stream tab without finishing main.
        m.onBackPressed();
        assertEquals(MainActivity.TAB_STREAM, tabs.getCurrentTabTag());
        assertFalse(m.isFinishing());

        m.onBackPressed();
        assertTrue(m.isFinishing());
        // the system hands each finished screen's result to the one below it
        assertTrue(Host.back().isFinishing());
        Host.back();
        // Backing out of the last screen ends with the app's process killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Logs ala in through the start and login screens, as a user would, and lets the push registration finish. */
    private MainActivity logIn() throws Exception {
        main = Host.logIn("ala", "secret1");
        // the push service answers the registration
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        runServices();
        // Registration on the server runs in the background, so both GCMRegistrar's flag and the
        // stored id are polled.
        assertTrue(Host.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app)
                && GCMRegistrar.getRegistrationId(app).equals(pushIdOnServer()), 10000));
        return main;
    }

    private static String message(String nick, int id) {
        // The avatar URL points at the stub server on the stub.port system property, 8765 if
        // unset, with the sender's id in the path.
        return "{\"sender\":{\"nick\":\"" + nick + "\",\"avatar\":\"" + "http://127.0.0.1:"
                + Integer.getInteger("stub.port", 8765) + "/av/" + id + "-ON.png\",\"gender\":1}}";
    }

    /** The push service delivers a push to the device. */
    private void push(String regId, String type, String extra) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The category carries the app's package, as push broadcasts do.
        push.addCategory("com.selrotix.tr");
        push.putExtra("regId", regId);
        push.putExtra("type", type);
        push.putExtra("extra", extra);
        app.sendBroadcast(push);
        // The receiver hands the push to a service; waiting for its start keeps runServices from
        // finding nothing.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        runServices();
    }

    /** Runs the services the app started, as the system would, until each stops itself. */
    private void runServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Each started intent names its service class, which is built, created and given the
            // intent with flags 0 and start id 1.
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(cls, next).create();
            service.get().onStartCommand(next, 0, 1);
            // Waiting for stopSelf covers work the service does off the main thread; destroy then
            // ends it as the system would, and services started meanwhile are picked up by the
            // loop.
            assertTrue(Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
            service.destroy();
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The texts the notification shows in the status bar's list. */
    private List<String> shown(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        // A notification built through the builder can leave contentView null on newer platforms,
        // so the view is rebuilt from the notification with recoverBuilder.
        RemoteViews view = n.contentView != null ? n.contentView
                : Notification.Builder.recoverBuilder(app, n).createContentView();
        // The views are inflated into a throwaway FrameLayout parent to read their texts.
        return Host.texts(view.apply(app, new FrameLayout(app)));
    }

    /** The user taps the notification; MainActivity, on top and singleTop, gets the intent. */
    private void open(int id) throws Exception {
        shadowOf(notifications()).getNotification(id).contentIntent.send();
        // The tap starts MainActivity; the intent is then delivered to the running main, not to a
        // new instance.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Host.newIntent(main, intent);
    }

    private void assertLandsOn(String tab, int pagerId, int page) {
        assertEquals(tab, ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag());
        // The action-bar selection and the pager must agree on the page.
        assertEquals(page, main.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(page, ((ViewPager) main.findViewById(pagerId)).getCurrentItem());
    }

    private String pushIdOnServer() {
        // Returns the first push record's id, or null if there is none; with one logged-in
        // installation there is a single record.
        synchronized (api.state) {
            for (State.Push p : api.state.pushes.values()) {
                return p.pushId;
            }
            return null;
        }
    }

    private String plural(int id, int n) {
        // n is passed both as the quantity and as the format argument, so the count appears in the
        // text.
        return app.getResources().getQuantityString(id, n, n);
    }
}
