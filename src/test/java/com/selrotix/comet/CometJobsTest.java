/*
 * These Robolectric tests drive the real app screens against a local stub API and comet server.
 * Users, invitations, tasks and answers are written straight into the stub's shared state while
 * holding its lock. The signed-in user goes through the login flow, and the other users connect as
 * socket.io clients whose incoming events all land in heard. Socket.io callbacks run off the test
 * thread, so the assertions poll with Host.waitFor up to WAIT. tearDown disconnects every extra
 * client so no socket outlives its test.
 */
package com.selrotix.comet;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.selrotix.comet.model.privatemessage.Receive;
import com.selrotix.comet.model.pubsub.FilterTaskPresence;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.model.ModelUser;
import com.selrotix.model.chats.ChatMessage;
import com.selrotix.model.chats.ChatsModel;
import com.selrotix.tr.BalloonManager;
import com.selrotix.tr.Chat1v1Activity;
import com.selrotix.tr.JobsTestBase;
import com.selrotix.tr.MainActivity;
import com.selrotix.tr.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The comet jobs: the signed-in user runs the app; the other users are plain socket.io clients
 * of the comet stand-in, or act on its state as the API would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CometJobsTest extends JobsTestBase {
    /**
     * Every socket that other opens, kept so tearDown can disconnect it.
     */
    private final List<Socket> others = new ArrayList<Socket>();
    /** {nick, event, payload} of everything the other users' clients heard */
    private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();

    @After
    public void tearDown() {
        for (Socket s : others) {
            s.disconnect();
        }
    }

    private State.User user(String nick, int gender) {
        // Locked on api.state, as every state access in this class is, so the stub's own threads
        // never see a half-added user.
        synchronized (api.state) {
            // Every user gets the same password that login types. The gender code comes from the
            // caller, 1 or 2 in these tests.
            return api.state.addUser(nick + "@example.com", nick, "secret1", gender, 2000, 3);
        }
    }

    private void befriend(State.User a, State.User b) {
        synchronized (api.state) {
            // The second user invites the first and the first accepts, which leaves them buddies.
            // Both steps run under one lock, so no one sees the half-way state.
            api.state.invite(b, a);
            api.state.accept(a, b);
        }
    }

    /** Start → login → the main screen, with the comet connection signed in. */
    private MainActivity login(State.User u) {
        // Host.logIn goes through the start and login screens. The wait then makes sure the app's
        // comet client has finished authorising, because later steps depend on live events.
        MainActivity main = Host.logIn(u.nick, "secret1");
        assertTrue(Host.waitFor(() -> CometClient.getInstance().isAuthorized(), WAIT));
        return main;
    }

    /** Another user, signed in to the comet stand-in with a plain socket.io client. */
    private Socket other(State.User u) throws Exception {
        IO.Options o = new IO.Options();
        // forceNew gives each user a connection of its own. Turning reconnection off keeps a
        // deliberate disconnect final, which the leaving-buddy test needs.
        o.forceNew = true;
        o.reconnection = false;
        Socket s = IO.socket("http://127.0.0.1:" + api.cometPort, o);
        // The listener is registered before connect, so no event is missed, the auth reply
        // included. Only the nick, the event name and the first payload argument are kept.
        s.onAnyIncoming(args -> heard.add(new Object[] {u.nick, args[0], args[1]}));
        // Authentication is sent on every connect, with the user's id and auth hash taken from the
        // stub state.
        s.on(Socket.EVENT_CONNECT, a -> s.emit("auth", json("{uid:" + u.id + ",auth_hash:'" + u.authHash + "'}")));
        s.connect();
        others.add(s);
        // The client counts as ready only once its auth event reports result authorized, so
        // callers can emit straight away.
        assertTrue(Host.waitFor(() -> heard(u.nick, "auth", "result", "authorized"), WAIT));
        return s;
    }

    /**
     * Wraps JSONException unchecked so the compact literals can be built inside lambdas. The
     * literals use unquoted keys and single quotes, which org.json's lenient parser accepts.
     */
    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the user's client heard the event with the field's value. */
    private boolean heard(String nick, String event, String field, Object value) {
        for (Object[] h : heard) {
            // Matches the nick, the event name and one payload field compared with equals. The
            // expected value must therefore have the same Java type as the parsed field, e.g. a
            // String for "merhaba".
            if (h[0].equals(nick) && h[1].equals(event) && h[2] instanceof JSONObject
                    && value.equals(((JSONObject) h[2]).opt(field))) {
                return true;
            }
        }
        return false;
    }

    /** The list row that shows the text. */
    private static View row(Activity a, String text) {
        View v = find(Host.screen(a), text);
        assertNotNull(text, v);
        // Climbs from the view holding the text to the child directly under the list, which is the
        // whole row.
        while (!(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The community tab, then its upper tab: 0 invitations, 1 friends. */
    private static void openCommunity(MainActivity main, int upper) {
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("community");
        // Host.pass gives the community tab time to attach its content before the action bar's
        // navigation index changes.
        Host.pass(300);
        main.getSupportActionBar().setSelectedNavigationItem(upper);
    }

    @Test
    public void chatWithABuddyFromTheirProfile() throws Exception {
        // The two users are made buddies before login, so the friends page lists the second one
        // and the first can open that profile and chat from there.
        State.User ali = user("ali", 2);
        State.User ayse = user("ayse", 1);
        befriend(ali, ayse);
        MainActivity main = login(ali);
        Socket other = other(ayse);
        openCommunity(main, 1);
        assertTrue(Host.waitFor(() -> shows(main, "ayse"), WAIT));
        row(main, "ayse").performClick();
        Activity profile = Host.follow(main);
        // The test waits for the chat button to be enabled before clicking it.
        assertTrue(Host.waitFor(() -> profile.findViewById(R.id.chatButton).isEnabled(), WAIT));
        profile.findViewById(R.id.chatButton).performClick();
        Activity chat = Host.follow(profile);

        ((EditText) chat.findViewById(R.id.msgBody)).setText("merhaba");
        chat.findViewById(R.id.msgSendButton).performClick();
        // The message must reach the other client as a private.receive whose body field matches,
        // and it must also show in the open chat.
        assertTrue(Host.waitFor(() -> heard("ayse", "private.receive", "body", "merhaba"), WAIT));
        assertTrue(shows(chat, "merhaba"));
        // the message's id ends in the MD5 of all of its UTF-8 bytes
        ((EditText) chat.findViewById(R.id.msgBody)).setText("günaydın");
        chat.findViewById(R.id.msgSendButton).performClick();
        assertTrue(Host.waitFor(() -> heard.stream().anyMatch(h -> h[2] instanceof JSONObject
                && ((JSONObject) h[2]).optString("hash_id").endsWith("_9b49b513ae6d91d22ffb55838f7b8f33")), WAIT));

        // A message from the other side, with a literal hash_id, must appear in the open chat.
        other.emit("private.send", json("{to:" + ali.id + ",type:'new_message',body:'selam',hash_id:'1_x'}"));
        assertTrue(Host.waitFor(() -> shows(chat, "selam"), WAIT));
    }

    @Test
    public void aMessageOfAnUnknownTypeAndPresenceOfAnUnknownNodeAreRefused() throws Exception {
        try {
            // Receive must throw SelrotixException for an unknown type. Reaching fail means it was
            // accepted.
            new Receive(json("{from:2,type:'wave'}"));
            fail();
        } catch (SelrotixException expected) {
        }
        // A filter allowing task 5 still refuses presence whose node is user, even though the id
        // is 5.
        assertFalse(new FilterTaskPresence(new HashSet<Integer>(Arrays.asList(5))).permit("presence", json("{node:'user',id:5}")));
    }

    @Test
    public void chatRefusesAOneCharacterMessageAndHidesTypingOnStop() throws Exception {
        State.User ali = user("ali", 2);
        State.User ayse = user("ayse", 1);
        MainActivity main = login(ali);
        Socket other = other(ayse);
        // The chat opens straight from an intent, not through the list. Its user is built from the
        // stub's JSON for the other user.
        Activity chat = Robolectric.buildActivity(Chat1v1Activity.class,
                IntentFactory.chat(main, new ModelUser(api.state.userJson(ayse)))).setup().get();

        EditText body = (EditText) chat.findViewById(R.id.msgBody);
        // A one-character body is refused: a toast shows, and the text stays in the field.
        body.setText("k");
        chat.findViewById(R.id.msgSendButton).performClick();
        assertEquals(chat.getString(R.string.chat_too_short_message), ShadowToast.getTextOfLatestToast());
        assertEquals("k", body.getText().toString());

        // The typing line is the nick followed by the is_typing string. A start event shows it and
        // a stop event removes it.
        String typing = "ayse " + chat.getString(R.string.is_typing);
        other.emit("private.send", json("{to:" + ali.id + ",type:'typing',status:'start'}"));
        assertTrue(Host.waitFor(() -> shows(chat, typing), WAIT));
        other.emit("private.send", json("{to:" + ali.id + ",type:'typing',status:'stop'}"));
        assertTrue(Host.waitFor(() -> !shows(chat, typing), WAIT));
        // The refused one-character message never reached the other client as a new_message.
        assertFalse(heard("ayse", "private.receive", "type", "new_message"));

        // two messages of ayse's sent hours apart keep a bubble each
        assertTrue(Host.waitFor(() -> ChatsModel.getInstance().get(ayse.id) != null, WAIT));
        // The chat model for the other user must exist before messages are added to it.
        long now = System.currentTimeMillis();
        // 3 * 3600000 = 10800000 ms, so the first message is dated three hours before the second,
        // and both texts must show.
        ChatsModel.getInstance().get(ayse.id).add(new ChatMessage(ayse.id, ali.id, new Date(now - 3 * 3600000L), "h1", "sabah"));
        ChatsModel.getInstance().get(ayse.id).add(new ChatMessage(ayse.id, ali.id, new Date(now), "h2", "akşam"));
        assertTrue(Host.waitFor(() -> Host.texts(chat.findViewById(R.id.friendsChatLayout)).containsAll(Arrays.asList("sabah", "akşam")), WAIT));
    }

    /** The texts of the list that shows the text, top to bottom. */
    private static List<String> listWith(Activity a, String text) {
        View v = find(Host.screen(a), text);
        // Climbs from the matching text to its enclosing AbsListView. An absent text, or one
        // outside any list, gives an empty list instead of failing, so this can be polled.
        while (v != null && !(v instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        return v == null ? new ArrayList<String>() : Host.texts(v);
    }

    /**
     * ali with buddies ayse (online, through a plain client), can and derya (offline), on the friends
     * page that shows them so.
     */
    private void friendsPage() throws Exception {
        // Sets the shared fields the following tests read. The expected order is online heading,
        // the online buddy, offline heading, then the two offline buddies.
        State.User ali = user("ali", 2);
        State.User ayse = user("ayse", 1);
        can = user("can", 2);
        befriend(ali, ayse);
        befriend(ali, can);
        befriend(ali, user("derya", 1));
        aliId = ali.id;
        main = login(ali);
        ayseClient = other(ayse);
        openCommunity(main, 1);
        online = main.getString(R.string.friends_online);
        offline = main.getString(R.string.friends_offline);
        // This first wait is not checked, so on a timeout the assertEquals below reports the
        // actual list.
        Host.waitFor(() -> listWith(main, offline).equals(Arrays.asList(online, "ayse", offline, "derya", "can")), WAIT);
        assertEquals(Arrays.asList(online, "ayse", offline, "derya", "can"), listWith(main, offline));
    }

    /**
     * These are filled by friendsPage and used only by the tests that call it.
     */
    private int aliId;
    private State.User can;
    private MainActivity main;
    private Socket ayseClient;
    private String online, offline;

    @Test
    public void friendsListShowsBuddiesOnlineAndOfflineAndAnUnreadMessage() throws Exception {
        friendsPage();

        // An incoming message adds an unread section at the top. Its sender leaves the online
        // section, which then loses its heading.
        ayseClient.emit("private.send", json("{to:" + aliId + ",type:'new_message',body:'selam',hash_id:'1_x'}"));
        String unread = main.getString(R.string.unread_messages);
        assertTrue(Host.waitFor(() -> listWith(main, offline).contains("selam"), WAIT));
        // the unread row: its time, the sender and the message
        List<String> list = listWith(main, offline);
        // Index 1 holds the row's time text, which varies, so the comparison starts at index 2.
        assertEquals(unread, list.get(0));
        assertEquals(Arrays.asList("ayse", "selam", offline, "derya", "can"), list.subList(2, list.size()));

        // a second message, then can comes online: each heading stays above its own rows
        ayseClient.emit("private.send", json("{to:" + aliId + ",type:'new_message',body:'naber',hash_id:'1_y'}"));
        assertTrue(Host.waitFor(() -> listWith(main, offline).contains("naber"), WAIT));
        // Bringing the third user online brings back the online section below the unread row. The
        // sender's single unread row now shows only the latest message.
        other(can);
        assertTrue(Host.waitFor(() -> listWith(main, offline).contains(online), WAIT));
        list = listWith(main, offline);
        assertEquals(Arrays.asList("ayse", "naber", online, "can", offline, "derya"), list.subList(2, list.size()));
    }

    @Test
    public void aBuddyWhoLeavesMovesToOffline() throws Exception {
        friendsPage();

        // The other client cannot reconnect, so the buddy must move under the offline heading and
        // the online heading must disappear.
        ayseClient.disconnect();
        assertTrue(Host.waitFor(() -> !listWith(main, offline).contains(online), WAIT));
        List<String> list = listWith(main, offline);
        assertEquals(offline, list.get(0));
        assertTrue(list.contains("ayse") && list.contains("can"));
    }

    @Test
    public void pendingInvitationsCanBeAcceptedOrPutOff() throws Exception {
        // Twelve extra users, dost10 to dost21, make the invitation list long enough to scroll and
        // recycle rows.
        State.User ali = user("ali", 2);
        State.User ayse = user("ayse", 1);
        State.User can = user("can", 2);
        List<State.User> more = new ArrayList<State.User>();
        for (int i = 10; i < 22; i++) {
            more.add(user("dost" + i, 1));
        }
        synchronized (api.state) {
            // Each invitation goes from the listed user to the signed-in one, so all fourteen show
            // as pending on the invitations tab.
            api.state.invite(ayse, ali);
            api.state.invite(can, ali);
            for (State.User u : more) {
                api.state.invite(u, ali);
            }
        }
        MainActivity main = login(ali);
        openCommunity(main, 0);
        assertTrue(Host.waitFor(() -> listWith(main, "ayse").contains("can"), WAIT));
        // The list's first text is the accept_friends heading.
        assertEquals(main.getString(R.string.accept_friends), listWith(main, "ayse").get(0));

        row(main, "ayse").findViewById(R.id.acceptBtn).performClick();
        row(main, "can").findViewById(R.id.notNowBtn).performClick();
        String accepted = main.getString(R.string.invite_accepted);
        String rejected = main.getString(R.string.invite_rejected);
        assertTrue(Host.waitFor(() -> Host.texts(row(main, "ayse")).contains(accepted)
                && Host.texts(row(main, "can")).contains(rejected), WAIT));
        synchronized (api.state) {
            // The stub records 4 for the accepted invitation and 1 for the one put off.
            assertEquals(4, api.state.relationship(ali.id, ayse.id));
            assertEquals(1, api.state.relationship(ali.id, can.id));
        }

        // scrolled down, the answered rows come back for others, each with both buttons
        View ayseRow = row(main, "ayse");
        // The two row views are kept. After a page of scrolling the list reuses them for other
        // invitations, which must show both buttons, not the answered state.
        View canRow = row(main, "can");
        AbsListView list = (AbsListView) ayseRow.getParent();
        list.scrollListBy(list.getHeight());
        Host.pass(300);
        for (View r : Arrays.asList(ayseRow, canRow)) {
            assertTrue(Host.texts(r).toString(), Host.texts(r).contains(main.getString(R.string.not_now)));
        }

        // an answer that comes once its row shows another user lands on its own user's row alone
        assertTrue(Host.waitFor(() -> {
            // Scrolls one page per poll until the last invitee is on screen.
            list.scrollListBy(list.getHeight());
            return shows(main, "dost21");
        }, WAIT));
        View lastRow = row(main, "dost21");
        // Holding the lock keeps the stub from applying the accept while the list scrolls back up,
        // so the row is reused for another user before the answer comes.
        synchronized (api.state) {
            lastRow.findViewById(R.id.acceptBtn).performClick();
            list.scrollListBy(-list.getHeight());
            Host.pass(300);
        }
        // The kept view no longer shows the last invitee, which proves it was recycled.
        assertFalse(Host.texts(lastRow).contains("dost21"));
        // Index 11 is the last of the twelve extra users, dost21.
        State.User last = more.get(11);
        assertTrue(Host.waitFor(() -> {
            synchronized (api.state) {
                return api.state.relationship(ali.id, last.id) == 4;
            }
        }, WAIT));
        Host.pass(300);
        // The answer must not land on the recycled view now showing someone else. Scrolled back
        // down, the last invitee's own row must show it.
        assertFalse(Host.texts(lastRow).contains(accepted));
        assertTrue(Host.waitFor(() -> {
            list.scrollListBy(list.getHeight());
            return shows(main, "dost21") && Host.texts(row(main, "dost21")).contains(accepted);
        }, WAIT));
    }

    private State.Task task(State.User asker, String content) {
        synchronized (api.state) {
            // Tasks differ only in asker and text, and every other argument is fixed.
            return api.state.addTask(asker, 1, content, 10, new ArrayList<State.Attachment>());
        }
    }

    @Test
    public void aTaskAddedByAnotherUserShowsAsNewTasksAndATapInsertsIt() throws Exception {
        State.User ali = user("ali", 2);
        State.User ayse = user("ayse", 1);
        // A task that exists before login shows in the stream directly. One added after login only
        // raises the new-tasks button with a count of 1.
        task(ayse, "Eski soru: 2 + 2 kaç eder?");
        MainActivity main = login(ali);
        assertTrue(Host.waitFor(() -> shows(main, "Eski soru: 2 + 2 kaç eder?"), WAIT));

        task(ayse, "Yeni soru: 3 x 4 kaç eder?");
        Button newTasks = (Button) main.findViewById(R.id.newTasksButton);
        String one = main.getResources().getQuantityString(R.plurals.new_tasks, 1, 1);
        assertTrue(Host.waitFor(() -> newTasks.isShown() && one.equals(newTasks.getText().toString()), WAIT));
        newTasks.performClick();
        assertTrue(Host.waitFor(() -> shows(main, "Yeni soru: 3 x 4 kaç eder?"), WAIT));
        List<String> stream = listWith(main, "Eski soru: 2 + 2 kaç eder?");
        // A tap on the button inserts the new task above the older one in the stream list.
        assertTrue(stream.indexOf("Yeni soru: 3 x 4 kaç eder?") < stream.indexOf("Eski soru: 2 + 2 kaç eder?"));

        // the next new task shows the stream tab's badge again
        task(ayse, "Üçüncü soru: 6 / 2 kaç eder?");
        // The badge view is looked up by the stream tab's placement code in MainActivity's static
        // balloons array.
        TextView badge = MainActivity.balloons[BalloonManager.BalloonPlacement.TAB_STREAM.getCode()];
        assertTrue(Host.waitFor(() -> badge.isShown() && "1".equals(badge.getText().toString()), WAIT));
    }

    @Test
    public void anOpenTaskShowsAnotherViewerAndANewAnswer() throws Exception {
        State.User ali = user("ali", 2);
        State.User ayse = user("ayse", 1);
        State.User can = user("can", 2);
        State.Task t = task(ayse, "Soru: 5 + 7 kaç eder?");
        MainActivity main = login(ali);
        assertTrue(Host.waitFor(() -> shows(main, "Soru: 5 + 7 kaç eder?"), WAIT));
        row(main, "Soru: 5 + 7 kaç eder?").performClick();
        Activity view = Host.follow(main);
        assertTrue(Host.waitFor(() -> shows(view, "Soru: 5 + 7 kaç eder?"), WAIT));

        Socket other = other(can);
        // A presence.reappear for the task from the other client adds one observer, shown with the
        // observing plural for 1. The later presence.disappear removes it.
        other.emit("presence.reappear", json("{task:{id:" + t.id + ",status:'observing'}}"));
        String observing = view.getResources().getQuantityString(R.plurals.observing, 1, 1);
        assertTrue(Host.waitFor(() -> shows(view, observing), WAIT));

        synchronized (api.state) {
            // Answers are added straight to the stub state, as the API would add them. Each must
            // appear once in the open task and move the counter from 1 to 2.
            api.state.addResponse(t, can, "Cevap: 12 eder.");
        }
        assertTrue(Host.waitFor(() -> shows(view, "Cevap: 12 eder."), WAIT));
        // the answers counter counts each answer once
        String one = view.getResources().getQuantityString(R.plurals.responses, 1, 1);
        String two = view.getResources().getQuantityString(R.plurals.responses, 2, 2);
        assertTrue(shows(view, one));
        synchronized (api.state) {
            api.state.addResponse(t, user("ece", 1), "Cevap: 7 + 5 = 12.");
        }
        assertTrue(Host.waitFor(() -> shows(view, "Cevap: 7 + 5 = 12."), WAIT));
        assertTrue(shows(view, two));

        other.emit("presence.disappear", json("{task:{id:" + t.id + ",status:'observing'}}"));
        assertTrue(Host.waitFor(() -> !shows(view, observing), WAIT));
    }
}
