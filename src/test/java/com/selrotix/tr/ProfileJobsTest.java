/*
 * End-to-end Robolectric tests of the profile screens. setUp seeds the stub server with three
 * users, two tasks each answered by the other user, an invitation from bob to ali and a buddy link
 * between bob and cem. Each test logs a user in and drives the UI. profileTab opens the profile
 * bottom tab and waits for the notifications. upperTab selects an action-bar tab and finds the
 * page the ViewPager has scrolled to. tap clicks the nearest clickable ancestor of a text, and
 * follow takes the next activity and waits for text on it. Every read or write of the server state
 * holds its monitor.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import com.selrotix.model.ModelUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J16-J22: my account, notifications, my tasks and answers, another user's profile, invite and accept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends JobsTestBase {
    private static final String ALI_TASK = "Türev nasıl alınır? f(x)=x^2 fonksiyonunun türevi";
    private static final String BOB_TASK = "Matris çarpımı nasıl yapılır, örnek verir misiniz?";
    private State.User ali, bob, cem;

    /**
     * ali asked ALI_TASK and bob answered it; bob asked BOB_TASK and ali answered it; bob invited ali;
     * bob and cem are buddies.
     */
    @Before
    public void setUp() {
        // All seeding happens in one block under the state's monitor.
        State s = api.state;
        synchronized (s) {
            ali = s.addUser("ali@example.com", "ali", "secret1", 2, 2000, 3);
            bob = s.addUser("bob@example.com", "bob", "secret1", 2, 2001, 3);
            cem = s.addUser("cem@example.com", "cem", "secret1", 1, 2002, 3);
            // The fourth argument is the points a task costs; j16 counts from a start of 200, so
            // ali ends at 200 - 10 + 12 = 202, bob at 200 - 12 + 10 = 198 and cem stays at 200.
            State.Task t1 = s.addTask(ali, 1, ALI_TASK, 10, new ArrayList<>());
            State.Task t2 = s.addTask(bob, 2, BOB_TASK, 12, new ArrayList<>());
            s.addResponse(t1, bob, "f'(x) = 2x olur.");
            s.addResponse(t2, ali, "Satır çarpı sütun.");
            s.invite(bob, ali);
            // Buddy sets are filled both ways, cem under bob and bob under cem, so each profile
            // lists the other.
            s.idSet(s.buddies, bob.id).add(cem.id);
            s.idSet(s.buddies, cem.id).add(bob.id);
        }
    }

    /** The upper (action bar) tab a user taps, and the page it shows once its list has loaded. */
    static View upperTab(Activity a, int pagerId, int index, String waitForText) {
        ((SherlockFragmentActivity) a).getSupportActionBar().setSelectedNavigationItem(index);
        // The shown page is the child whose left edge equals the pager's scroll offset; the other
        // children are neighbouring pages the pager keeps laid out off-screen.
        ViewPager pager = (ViewPager) a.findViewById(pagerId);
        // A one-element array lets the lambda store the page it found, since a captured local must
        // be effectively final.
        View[] page = new View[1];
        assertTrue(waitForText, Host.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page[0] = pager.getChildAt(i);
            }
            // The wait ends only once the scroll has settled on a page and that page shows the
            // text; on timeout the text is the failure message.
            return page[0] != null && find(page[0], waitForText) != null;
        }, 15000));
        return page[0];
    }

    /** Taps the shown text: its nearest clickable ancestor gets the tap, as on a screen. */
    static void tap(View root, String text) {
        View v = find(root, text);
        // Fails naming the texts Host.texts reports for root, to show what the screen held
        // instead.
        if (v == null) throw new AssertionError("no " + text + " in " + Host.texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Reads a TextView's current text by id.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next activity the app opens, once the text is on its screen. */
    static Activity follow(Activity from, String waitForText) {
        // The next activity can exist before its data arrives, so waiting for the text is what
        // makes later reads of its views meaningful.
        Activity next = Host.follow(from);
        assertTrue(waitForText, Host.waitFor(() -> shows(next, waitForText), 15000));
        return next;
    }

    private Activity profileTab() {
        // Bottom tab 4 holds pager_profile, which the tests' upperTab calls rely on; the awaited
        // text is from ali's notification that bob answered her task.
        Activity main = Host.logIn("ali", "secret1");
        bottomTab(main, 4);
        assertTrue(Host.waitFor(() -> shows(main, "sorunu cevapladı"), 15000));
        return main;
    }

    @Test
    public void aUserAsJsonTextOrWithANullGenderIsRead() throws Exception {
        // cem's JSON as the server sends it, parsed once from its text and once as an object whose
        // gender is JSON null, which reads as BOY.
        JSONObject json = api.state.userJson(cem);
        assertEquals("cem", new ModelUser(json.toString()).getNick());
        json.put("gender", JSONObject.NULL);
        assertEquals(ModelUser.UserGender.BOY, new ModelUser(json).getGender());
    }

    @Test
    public void j16MyAccountHeaderShowsMyStats() {
        Activity main = profileTab();
        assertEquals("ali", text(main, R.id.profileNick));
        // one task asked, one answer given; 200 - 10 for the task + 12 for the answer
        assertEquals("1 soru", text(main, R.id.profileTasks));
        assertEquals("1 cevap", text(main, R.id.profileResponses));
        assertEquals("202 puan", text(main, R.id.profilePoints));

        // ali answers another task meanwhile; pulled to refresh, the header is veiled, then shows it
        synchronized (api.state) {
            // cem's new task costs 8, so ali's answer brings her from 202 to 210 points and from 1
            // to 2 answers.
            api.state.addResponse(api.state.addTask(cem, 1, "Limit nedir, kısaca anlatır mısınız?", 8, new ArrayList<>()),
                    ali, "Bir fonksiyonun yaklaştığı değer.");
        }
        // The veil is checked right after the pull, before the refresh can answer, so it must show
        // as soon as the pull ends.
        pull(upperTab(main, R.id.pager_profile, 0, "ali"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.profileVeil).getVisibility());
        assertTrue(Host.waitFor(() -> "2 cevap".equals(text(main, R.id.profileResponses)), 15000));
        assertEquals("210 puan", text(main, R.id.profilePoints));
        // The veil goes away only after the new numbers are shown, so it is checked last.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.profileVeil).getVisibility() == View.GONE, 15000));
    }

    @Test
    public void j17NotificationRowsOpenTheirTaskOrUser() {
        Activity main = profileTab();
        // The notification row joins the responder's nick, the action and the full task text.
        tap(main.getWindow().getDecorView(), "bob sorunu cevapladı: " + ALI_TASK);
        // bob's answer on the screen shows the task view loaded its responses.
        Activity task = follow(main, "f'(x) = 2x olur.");
        assertTrue(task instanceof TaskViewActivity);
        assertTrue(shows(task, ALI_TASK));
        task.onBackPressed();
        // Backing out of the task view must bring main back on top.
        assertEquals(main, Host.back());

        tap(main.getWindow().getDecorView(), "bob seni arkadaş olarak eklemek istiyor");
        // bob's 198 points mark his profile as loaded.
        Activity profile = follow(main, "198 puan");
        assertTrue(profile instanceof OtherProfileActivity);
        assertEquals("bob", text(profile, R.id.profileNick));
    }

    @Test
    public void j18MoreOpensTheNotificationsDetails() {
        Activity main = profileTab();
        // The more row opens the notifications' details screen.
        tap(main.getWindow().getDecorView(), "Daha fazla");
        Activity details = follow(main, "f'(x) = 2x olur.");
        assertTrue(details instanceof NotificationActivity);
        assertTrue(shows(details, "Cevap: "));
        // its action bar button opens the task as the row does
        tap(details.getWindow().getDecorView(), "Göster");
        assertTrue(follow(details, ALI_TASK) instanceof TaskViewActivity);
    }

    @Test
    public void j19MyTasksListsTheTasksIAsked() {
        Activity main = profileTab();
        // Page 1 lists only the tasks ali asked, so bob's task must be absent.
        View page = upperTab(main, R.id.pager_profile, 1, ALI_TASK);
        assertTrue(find(page, BOB_TASK) == null);
        tap(page, ALI_TASK);
        assertTrue(follow(main, "f'(x) = 2x olur.") instanceof TaskViewActivity);
    }

    @Test
    public void j20MyAnswersListsTheTasksIAnswered() {
        Activity main = profileTab();
        // Page 2 lists the tasks ali answered: bob's, not her own.
        View page = upperTab(main, R.id.pager_profile, 2, BOB_TASK);
        assertTrue(find(page, ALI_TASK) == null);
        tap(page, BOB_TASK);
        assertTrue(follow(main, "Satır çarpı sütun.") instanceof TaskViewActivity);
    }

    @Test
    public void aNewUsersProfileTabsSayTheyAreEmpty() {
        Activity main = Host.logIn("cem", "secret1");
        bottomTab(main, 4);
        // cem has no notifications, tasks or answers, so each list shows its empty text; for pages
        // 1 and 2 upperTab's wait is the assertion.
        assertTrue(Host.waitFor(() -> shows(main, main.getString(R.string.no_notifications)), 15000));
        upperTab(main, R.id.pager_profile, 1, main.getString(R.string.no_me_tasks));
        upperTab(main, R.id.pager_profile, 2, main.getString(R.string.no_me_responses));
    }

    @Test
    public void j21AnotherUsersProfileShowsHeaderBuddiesTasksAndAnswers() {
        Activity main = profileTab();
        tap(main.getWindow().getDecorView(), "bob seni arkadaş olarak eklemek istiyor");
        // cem is in bob's buddy list, so his nick showing marks that list as loaded.
        Activity profile = follow(main, "cem");
        assertEquals("bob", text(profile, R.id.profileNick));
        assertEquals("198 puan", text(profile, R.id.profilePoints));
        assertTrue(shows(profile, profile.getString(R.string.buddies_list_title)));

        // Another user's pages follow ali's own: 1 holds bob's tasks, 2 the tasks he answered.
        View tasks = upperTab(profile, R.id.pager_otherprofile, 1, BOB_TASK);
        assertTrue(find(tasks, ALI_TASK) == null);
        View answers = upperTab(profile, R.id.pager_otherprofile, 2, ALI_TASK);
        assertTrue(find(answers, BOB_TASK) == null);

        // a buddy row opens that buddy's profile
        tap(upperTab(profile, R.id.pager_otherprofile, 0, "cem"), "cem");
        // cem, who neither asked nor answered, still has his 200 points.
        Activity buddy = follow(profile, "200 puan");
        assertEquals("cem", text(buddy, R.id.profileNick));
    }

    /** ali opens bob's profile from the invitation's notification, then cem's from bob's buddies. */
    private Activity[] bobsAndCemsProfiles() {
        Activity main = profileTab();
        tap(main.getWindow().getDecorView(), "bob seni arkadaş olarak eklemek istiyor");
        Activity bobs = follow(main, "cem");
        tap(bobs.getWindow().getDecorView(), "cem");
        // Index 0 is bob's profile and index 1 cem's, which is opened from bob's and so sits on
        // top of it.
        return new Activity[] {bobs, follow(bobs, "200 puan")};
    }

    @Test
    public void j22InviteShowsInvitedAndTheInvitedUserAcceptsMakingBothBuddies() {
        Activity[] profiles = bobsAndCemsProfiles();
        Activity bobs = profiles[0], cems = profiles[1];
        TextView invite = (TextView) cems.findViewById(R.id.inviteButton);
        assertEquals(cems.getString(R.string.invite_button), text(cems, R.id.inviteButton));
        // The button disables on the click and stays disabled once it reads invited.
        invite.performClick();
        assertTrue(Host.waitFor(() -> cems.getString(R.string.invited_by_me_button).equals(text(cems, R.id.inviteButton)),
                15000));
        assertFalse(invite.isEnabled());

        // ali's profile would show cem Accept (buddy_relationship 2)
        synchronized (api.state) {
            assertEquals(2, api.state.relationship(cem.id, ali.id));
        }

        // bob's invitation: ali sees Accept on bob's profile, and accepting makes them buddies
        TextView accept = (TextView) bobs.findViewById(R.id.inviteButton);
        // bob's pending invitation to ali makes his button read Accept.
        assertEquals(bobs.getString(R.string.invite_accept_button), text(bobs, R.id.inviteButton));
        accept.performClick();
        assertTrue(Host.waitFor(() -> bobs.getString(R.string.invite_buddies_button).equals(text(bobs, R.id.inviteButton)),
                15000));
        // pulled to refresh, bob's profile lists ali among his buddies and still says buddies
        View buddies = upperTab(bobs, R.id.pager_otherprofile, 0, "cem");
        // Before the pull the buddy list is the one loaded when the page opened, so ali is absent
        // until it refreshes.
        assertTrue(find(buddies, "ali") == null);
        pull(buddies);
        assertTrue(Host.waitFor(() -> find(buddies, "ali") != null, 15000));
        // The refresh must not reset the button from buddies to another label.
        assertEquals(bobs.getString(R.string.invite_buddies_button), text(bobs, R.id.inviteButton));
    }

    @Test
    public void aRefusedInviteOrAcceptLeavesTheButtonAsItWas() {
        Activity[] profiles = bobsAndCemsProfiles();
        Activity bobs = profiles[0], cems = profiles[1];
        synchronized (api.state) {
            // meanwhile cem invited ali, and bob's invitation was put away
            api.state.invite(cem, ali);
            api.state.idSet(api.state.invitations, ali.id).remove(bob.id);
        }
        TextView invite = (TextView) cems.findViewById(R.id.inviteButton);
        invite.performClick();
        // The button is disabled at once on the click, before any answer arrives.
        assertFalse(invite.isEnabled());
        assertTrue(Host.waitFor(() -> invite.isEnabled()
                && cems.getString(R.string.invite_button).equals(text(cems, R.id.inviteButton)), 15000));
        TextView accept = (TextView) bobs.findViewById(R.id.inviteButton);
        accept.performClick();
        assertFalse(accept.isEnabled());
        assertTrue(Host.waitFor(() -> accept.isEnabled()
                && bobs.getString(R.string.invite_accept_button).equals(text(bobs, R.id.inviteButton)), 15000));
        synchronized (api.state) {
            // The server's relationships stay as its own changes left them: cem's invitation to
            // ali is still there and nothing new links ali and bob.
            assertEquals(2, api.state.relationship(ali.id, cem.id));
            assertEquals(1, api.state.relationship(ali.id, bob.id));
        }
    }
}
