/*
 * Runs the Facebook paths under Robolectric: login and sign-up from the start and login screens,
 * binding Facebook to a logged-in account, and inviting friends. Each test sets the token the SDK
 * opens its session with in the system property fb.token, with an optional expiry in fb.expires,
 * and the api server reads the Facebook id and name from that token. tearDown clears both
 * properties, because system properties survive from one test to the next. user() adds accounts
 * and Facebook records to api.state, facebookButton and loginFormFacebookButton reach the two
 * entry points, and assertMainStarted checks that MainActivity was started without moving to it.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrotix.model.AccountConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3 log in / sign up with Facebook, J26 connect Facebook to an account, J27 invite Facebook friends.
 * The Facebook SDK stand-in opens its session with the token in fb.token; the API stand-in reads the
 * Facebook id (and name) from it: "<id>:<name>".
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest extends JobsTestBase {
    @After
    public void tearDown() {
        System.clearProperty("fb.token");
        System.clearProperty("fb.expires");
    }

    /** A user of the stand-in; with an fbId, bound to that Facebook account. */
    private State.User user(String nick, String fbId, String fbName) {
        // Held under the state's lock so the user and its Facebook record are added together.
        synchronized (api.state) {
            State.User u = api.state.addUser(nick + "@example.com", nick, "secret1", 1, 2000, 3);
            if (fbId != null) {
                u.fbId = fbId;
                // fbAccounts is the set the server lists as Facebook friends; j26 and j27 expect
                // every entry except the viewer's own to appear.
                api.state.fbAccounts.put(fbId, fbName);
            }
            return u;
        }
    }

    /** Start → the Facebook button: the login screen, already signing in with the token. */
    private Activity facebookButton() {
        StartNotloggedActivity start = Host.launch();
        start.findViewById(R.id.fbButton).performClick();
        return Host.follow(start);
    }

    /** Start → "Giriş yap" → the form's Facebook button: the form, signing in with the token. */
    private Activity loginFormFacebookButton() {
        StartNotloggedActivity start = Host.launch();
        start.findViewById(R.id.login).performClick();
        Activity login = Host.next(start);
        login.findViewById(R.id.fbButton).performClick();
        // Returns the login screen itself, because the Facebook sign-in runs there and starts
        // another screen only if it succeeds.
        return login;
    }

    private void assertMainStarted(final Activity login) {
        // Only peeks at the next started intent, so the login screen stays current; the wait is
        // needed because the start follows the server's reply.
        assertTrue(Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, WAIT));
        assertEquals(MainActivity.class.getName(), shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The main screen, on the community tab's Invitations list. */
    private static MainActivity invitations(MainActivity main) {
        // Tab 0 of the bottom bar; callers wait for the list content themselves.
        bottomTab(main, 0);
        return main;
    }

    /**
     * A token whose id is already bound to a user logs in with no form, saving that user's nick
     * and Facebook id.
     */
    @Test
    public void j3KnownFacebookAccountLogsStraightIn() {
        user("ayse", "100001", "Ayse Kaya");
        System.setProperty("fb.token", "100001:Ayse Kaya");

        Activity login = facebookButton();

        assertMainStarted(login);
        assertEquals("ayse", AccountConnector.getInstance().getNick());
        assertEquals("100001", AccountConnector.getInstance().getFbId());
        assertEquals(login.getString(R.string.authorization_succeeded), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An id that no user has opens the extra fields for gender and education; submitting without
     * the terms shows a dialog and creates nothing, and submitting with them creates the user with
     * the chosen values.
     */
    @Test
    public void j3NewFacebookAccountFillsTheMissingFieldsAndAcceptsTheTermsToSignUp() {
        System.setProperty("fb.token", "200001:Can Yildiz");

        final Activity login = loginFormFacebookButton();
        assertTrue(Host.waitFor(() -> login.findViewById(R.id.fbAddInfo).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(View.VISIBLE, login.findViewById(R.id.fbregister_spinnerGender).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.fbregister_spinnerEducationLevel).getVisibility());
        ((Spinner) login.findViewById(R.id.fbregister_spinnerGender)).setSelection(2);
        ((Spinner) login.findViewById(R.id.fbregister_spinnerEducationLevel)).setSelection(3);

        // without the terms accepted
        login.findViewById(R.id.fbregister_buttonDoRegister).performClick();
        assertTrue(Host.waitFor(() -> Host.dialog() != null, WAIT));
        assertTrue(shows(login, login.getString(R.string.register_youMustAcceptStatute)));
        Host.dialog().dismiss();
        // Still empty, because no user is created until the terms are accepted.
        assertTrue(api.state.users.isEmpty());

        ((CheckBox) login.findViewById(R.id.fbregister_chekcboxStatuteAccept)).setChecked(true);
        login.findViewById(R.id.fbregister_buttonDoRegister).performClick();

        assertMainStarted(login);
        State.User u = api.state.userByFbId("200001");
        // Spinner positions 2 and 3 arrive as gender 2 and gradeId 3.
        assertEquals(2, u.gender);
        assertEquals(3, u.gradeId);
        assertEquals("200001", AccountConnector.getInstance().getFbId());
    }

    /**
     * Two failing Facebook attempts must each hand the form back: one with no token at all, and
     * one with a token whose expiry is 0, which the server refuses.
     */
    @Test
    public void facebookLoginWithoutAUsableTokenReturnsToTheLoginForm() {
        user("ali", null, null);
        // no token: the Facebook session fails to open
        final Activity login = loginFormFacebookButton();
        // The loader shows as soon as the button is clicked, before the failure brings the
        // controls back.
        assertTrue(login.findViewById(R.id.loginLoader).isShown());
        assertTrue(Host.waitFor(() -> login.findViewById(R.id.loginControls).getVisibility() == View.VISIBLE, WAIT));

        // an expired token: the server refuses it
        System.setProperty("fb.token", "100001:Ayse Kaya");
        System.setProperty("fb.expires", "0");
        login.findViewById(R.id.fbButton).performClick();
        assertTrue(Host.waitFor(() -> login.getString(R.string.fb_connecting_error).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginControls).getVisibility());
        // Nothing was started, so a failed Facebook login never reaches the main screen.
        assertNull(shadowOf(login).peekNextStartedActivity());

        // the nick and password still sign in
        ((EditText) login.findViewById(R.id.nickText)).setText("ali");
        ((EditText) login.findViewById(R.id.passwordText)).setText("secret1");
        // After both failures, the same screen still signs in with nick and password.
        login.findViewById(R.id.loginSubmitButton).performClick();
        assertTrue(login.findViewById(R.id.loginLoader).isShown());
        assertMainStarted(login);
    }

    @Test
    public void j26ConnectFacebookBindsTheAccountAndReloadsTheListButNotAnAccountBoundToAnother() {
        State.User ali = user("ali", null, null);
        user("ayse", "100001", "Ayse Kaya");
        final MainActivity main = invitations(Host.logIn("ali", "secret1"));
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.fbButton) != null, WAIT));
        // Before binding, no Facebook friends are listed.
        assertFalse(Host.texts(Host.screen(main)).contains("Ayse Kaya"));

        // Ayse's Facebook account is hers
        System.setProperty("fb.token", "100001:Ayse Kaya");
        main.findViewById(R.id.fbButton).performClick();
        // Binding an id that another user already holds is refused with the merging error; the
        // button stays enabled for a retry and ali remains unbound.
        assertTrue(Host.waitFor(() -> main.getString(R.string.merging_error).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertTrue(main.findViewById(R.id.fbButton).isEnabled());
        assertNull(ali.fbId);

        System.setProperty("fb.token", "300001:Ali Veli");
        main.findViewById(R.id.fbButton).performClick();
        // With an unused id, the list reloads into the invite view, and the new account's friends
        // appear in it.
        assertTrue(Host.waitFor(() -> shows(main, main.getString(R.string.invite_friends)), WAIT));
        assertTrue(Host.waitFor(() -> Host.texts(Host.screen(main)).contains("Ayse Kaya"), WAIT));
        assertEquals("300001", ali.fbId);
        assertEquals("300001", AccountConnector.getInstance().getFbId());
        // Once the account is bound, the connect button is removed from the page.
        assertNull(main.findViewById(R.id.fbButton));
    }

    @Test
    public void j27SelectingFriendsShowsTheSendButtonAndSendingInvitesThem() {
        user("ayse", "100001", "Ayse Kaya");
        api.state.fbAccounts.put("100002", "Mehmet Demir");
        System.setProperty("fb.token", "100001:Ayse Kaya");
        Activity login = facebookButton();
        assertMainStarted(login);
        final MainActivity main = invitations((MainActivity) Host.follow(login));
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.chooseBtn) != null, WAIT));
        // The friend list leaves out the viewer's own Facebook account.
        assertTrue(Host.texts(Host.screen(main)).contains("Mehmet Demir"));
        assertFalse(Host.texts(Host.screen(main)).contains("Ayse Kaya"));
        View send = main.findViewById(R.id.send_button_inside);
        TextView choose = (TextView) main.findViewById(R.id.chooseBtn);
        assertFalse(send.isShown());

        // chooseBtn toggles the selection: the first click shows send, the second hides it, and
        // the third selects again and changes the button's label.
        choose.performClick();
        assertTrue(send.isShown());
        choose.performClick();
        assertFalse(send.isShown());
        choose.performClick();
        assertEquals(main.getString(R.string.invite_button_fb_selected), choose.getText().toString());

        // A successful send resets the selection: the button shows its unselected label again and
        // send is hidden.
        send.performClick();
        assertTrue(Host.waitFor(() -> main.getString(R.string.fb_invite_success).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.chooseBtn) != null
                && main.getString(R.string.invite_button_fb).equals(((TextView) main.findViewById(R.id.chooseBtn)).getText().toString()), WAIT));
        assertFalse(send.isShown());
    }
}
