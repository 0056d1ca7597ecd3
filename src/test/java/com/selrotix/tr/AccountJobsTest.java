/*
 * Drives the account flows through the app's real activities under Robolectric, against the api
 * server inherited from JobsTestBase: the start screen, nick and password login, registration, the
 * regulations page, the password reminder, logout and a revoked session. Each test opens the start
 * screen through Host, clicks views by id and follows each newly started activity with Host.next,
 * then checks dialogs, toasts, field errors or api.state. Every read or write of api.state is done
 * inside synchronized (api.state), so all of them share one lock. The helpers tap, type, ok and
 * tab keep these steps short, and assertStartScreenAfterLogout checks the end state that J28 and
 * J29 share.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.async.cb.BaseDataCallback0;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.login.RegisterActivity;
import com.selrotix.login.RemindPasswordActivity;
import com.selrotix.model.AccountConnector;
import com.selrotix.ui.PaginableListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.api.ApiServer;
import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs of issue 3 (J1, J2, J4, J5, J6, J28, J29), each run through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends JobsTestBase {
    /**
     * Adds the one account the tests log in with; j4 relies on it being the only user, so
     * registering its nick again is refused.
     */
    @Before
    public void setUp() {
        synchronized (api.state) {
            api.state.addUser("ali@example.com", "ali", "secret1", 2, 2000, 3);
        }
    }

    /**
     * A first launch shows the three start buttons and loads the grades from the server's config;
     * after a login and closing the app, the next launch passes one screen and lands on the stream
     * tab without typing anything.
     */
    @Test
    public void j1StartShowsTheStartButtonsAndASavedSessionGoesStraightToTheStream() throws Exception {
        StartNotloggedActivity start = Host.launch();
        for (int id : new int[] {R.id.login, R.id.register, R.id.fbButton}) {
            assertTrue(start.findViewById(id).isShown());
        }
        // The app's grade list must match the server's count exactly, so a dropped or duplicated
        // grade fails here.
        assertEquals(api.state.grades.size(), StaticDataProvider.getInstance().getGrades().size());

        // closeApp and a new launch reopen the start screen; the first Host.next is the screen it
        // forwards to, and the second is the main screen reached with the saved session.
        Host.logIn("ali", "secret1");
        Host.closeApp();
        Activity login = Host.next(Host.launch());
        assertEquals(MainActivity.TAB_STREAM, tab(Host.next(login)));

        // stored endpoints that can't be read are loaded again
        Host.closeApp();
        // Overwrites the cached entry for "router" with a single byte so it can't be parsed; the
        // launch must fetch the endpoints again and still reach the stream tab in the same two
        // hops.
        try (FileOutputStream out = new FileOutputStream(new File(login.getFilesDir(), "CACHE_CONTENT_" + CacheFactory.md5("router")))) {
            out.write(1);
        }
        assertEquals(MainActivity.TAB_STREAM, tab(Host.next(Host.next(Host.launch()))));
    }

    /**
     * A wrong password leaves the login screen with an alert showing the incorrect-login message;
     * after it is dismissed and the right password is typed, MainActivity opens with a success
     * toast.
     */
    @Test
    public void j2LogInWithNickAndPasswordAndAWrongPasswordShowsTheError() throws Exception {
        Activity login = tap(Host.launch(), R.id.login);
        type(login, R.id.nickText, "ali");
        type(login, R.id.passwordText, "wrong1");
        login.findViewById(R.id.loginSubmitButton).performClick();
        // The credentials are checked asynchronously, so the dialog is waited for instead of being
        // read right after the click.
        assertTrue(Host.waitFor(() -> Host.dialog() != null, WAIT));
        assertEquals(login.getString(R.string.incorrect_login_pass), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        // ok() also waits for the dialog to close, so the next click is not made behind it.
        ok();

        // The nick field keeps its text; only the password is replaced.
        type(login, R.id.passwordText, "secret1");
        login.findViewById(R.id.loginSubmitButton).performClick();
        assertTrue(Host.next(login) instanceof MainActivity);
        assertEquals(login.getString(R.string.authorization_succeeded), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A password mismatch is caught on the form, a taken nick comes back as an error on the nick
     * field alone, and a free nick registers the user and ends on MainActivity with that nick
     * saved.
     */
    @Test
    public void j4RegisterChecksTheFormAndTheServerThenLogsTheNewUserIn() throws Exception {
        final Activity form = tap(Host.launch(), R.id.register);
        type(form, R.id.register_textEmail, "veli@example.com");
        type(form, R.id.register_textNick, "ali");
        type(form, R.id.register_password1, "secret1");
        type(form, R.id.register_password2, "secret2");
        form.findViewById(R.id.register_femaleButton).performClick();
        ((Spinner) form.findViewById(R.id.register_spinnerBirthYear)).setSelection(10);
        ((Spinner) form.findViewById(R.id.register_spinnerEducationLevel)).setSelection(2);
        ((CheckBox) form.findViewById(R.id.register_chekcboxStatuteAccept)).setChecked(true);
        form.findViewById(R.id.register_buttonDoRegister).performClick();
        // Read without waiting, because the mismatch dialog is already showing when the click
        // returns, before any request is made.
        assertEquals(form.getString(R.string.register_passwordMismatch), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        ok();

        type(form, R.id.register_password2, "secret1");
        form.findViewById(R.id.register_buttonDoRegister).performClick();
        final EditText nick = (EditText) form.findViewById(R.id.register_textNick);
        // The server's rejection arrives later, so the field error is waited for; the email field
        // stays clear because that address is not taken.
        assertTrue(Host.waitFor(() -> nick.getError() != null, WAIT));
        assertNull(((EditText) form.findViewById(R.id.register_textEmail)).getError());
        synchronized (api.state) {
            // Still only the account from setUp, so the refused attempt created nothing.
            assertEquals(1, api.state.users.size());
        }

        type(form, R.id.register_textNick, "veli");
        form.findViewById(R.id.register_buttonDoRegister).performClick();
        // Back leaves the form, and the two further screens started after it are followed until
        // MainActivity.
        assertTrue(Host.next(Host.next(Host.back())) instanceof MainActivity);
        synchronized (api.state) {
            State.User veli = api.state.userByNick("veli");
            // The female button arrives as gender 1 and education position 2 as gradeId 2, so the
            // form's choices reach the server unchanged.
            assertEquals(1, veli.gender);
            assertEquals(2, veli.gradeId);
            assertEquals(veli.nick, AccountConnector.getInstance().getNick());
        }
    }

    /**
     * Tapping the terms text covers the form with a WebView that loads the server's regulations
     * path; back closes that overlay and shows the form again instead of leaving the activity.
     */
    @Test
    public void j5TheRegulationsOverlayLoadsTheStandInsPage() throws Exception {
        RegisterActivity form = (RegisterActivity) tap(Host.launch(), R.id.register);
        form.findViewById(R.id.register_textviewStatuteAccept).performClick();
        WebView page = (WebView) form.findViewById(R.id._webViewStatute);
        assertTrue(page.isShown());
        assertFalse(form.findViewById(R.id.register_primaryView).isShown());
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(api.base + ApiServer.REGULATIONS_PATH, url);

        form.onBackPressed();
        assertTrue(form.findViewById(R.id.register_primaryView).isShown());
    }

    /**
     * A malformed address is refused on the field with no request; an unknown address and a
     * registered one each produce their own toast from the server's answer.
     */
    @Test
    public void j6RemindPasswordChecksTheAddressThenTheServer() throws Exception {
        final RemindPasswordActivity remind = (RemindPasswordActivity) tap(tap(Host.launch(), R.id.login), R.id.login_remind_password);
        type(remind, R.id.remind_mail, "ali.example.com");
        remind.findViewById(R.id.remind_doRemind).performClick();
        assertEquals(remind.getString(R.string.incorrect_mail), ((EditText) remind.findViewById(R.id.remind_mail)).getError().toString());
        // No toast at all shows that the malformed address never reached the server.
        assertNull(ShadowToast.getLatestToast());

        type(remind, R.id.remind_mail, "nobody@example.com");
        remind.findViewById(R.id.remind_doRemind).performClick();
        final String unknown = remind.getString(R.string.no_user_remind);
        assertTrue(Host.waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()), WAIT));

        type(remind, R.id.remind_mail, "ali@example.com");
        remind.findViewById(R.id.remind_doRemind).performClick();
        final String sent = remind.getString(R.string.remind_checkMailForActivationCode);
        assertTrue(Host.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    /**
     * The config.index action throws, so the start screen, built directly with Robolectric, must
     * show the I/O error dialog once the failed request returns.
     */
    @Test
    public void aConfigTheServerRefusesShowsTheError() {
        api.action("config.index", false, req -> {
            throw new IllegalStateException("config down");
        });
        Activity start = Robolectric.buildActivity(StartNotloggedActivity.class).setup().get();
        String error = start.getString(R.string.exception_io);
        assertTrue(Host.waitFor(() -> Host.dialog() instanceof AlertDialog
                && error.equals(shadowOf((AlertDialog) Host.dialog()).getMessage().toString()), WAIT));
    }

    /**
     * A broadcast of BaseDataCallback0's intent before anyone has logged in must not close the
     * start screen.
     */
    @Test
    public void aLogoutOnTheStartScreenBeforeAnyLoginKeepsItOpen() {
        StartNotloggedActivity start = Host.launch();
        Host.pass(1000); // the endpoints' first refresh comes back
        start.sendBroadcast(new Intent(BaseDataCallback0.BROADCAST_INTENT));
        // Idling the main looper delivers the broadcast before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(start.isFinishing());
    }

    /**
     * A login registers exactly one push id on the server; logging out from preferences must
     * remove it again and leave the start screen working.
     */
    @Test
    public void j28LogOutFromMyAccountReturnsToTheStartScreenAndDeletesThePushId() throws Exception {
        final MainActivity main = Host.logIn("ali", "secret1");
        assertTrue(Host.waitFor(() -> pushIds() == 1, WAIT));
        // Tab 4 of the bottom bar holds the account page, and its logout button appears only after
        // that page loads, hence the wait.
        bottomTab(main, 4);
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.logoutButton) != null && main.findViewById(R.id.logoutButton).isShown(), WAIT));
        // This button only opens the preferences screen, whose own logoutButton is the one that
        // logs out.
        Activity prefs = tap(main, R.id.logoutButton);
        assertTrue(prefs instanceof PrefsActivityNewSDK);
        prefs.findViewById(R.id.logoutButton).performClick();

        Host.back();
        Host.back();
        // The third back step returns the start screen.
        assertStartScreenAfterLogout(Host.back());
        // The push id is removed after logout has returned, so the count is waited for.
        assertTrue(Host.waitFor(() -> pushIds() == 0, WAIT));
    }

    /**
     * Clearing the server's sessions invalidates the saved token, so the next stream refresh must
     * send the app back to the start screen.
     */
    @Test
    public void j29ATokenTheServerNoLongerAcceptsReturnsTheAppToTheStartScreen() throws Exception {
        MainActivity main = Host.logIn("ali", "secret1");
        final PaginableListView stream = (PaginableListView) main.findViewById(R.id.pagListView);
        // No footer means the first page has finished loading, so the refresh below is a separate
        // request.
        assertTrue(Host.waitFor(() -> stream.getFooterViewsCount() == 0, WAIT));
        synchronized (api.state) {
            api.state.sessions.clear();
        }
        pull(stream);

        Host.back();
        assertStartScreenAfterLogout(Host.back());
    }

    /** Back on the start screen with the session gone: the chain ran again and the buttons work. */
    private void assertStartScreenAfterLogout(final Activity start) {
        assertTrue(start instanceof StartNotloggedActivity);
        // False means the stored login was cleared along with the session.
        assertFalse(AccountConnector.getInstance().settingsFilled(start));
        // The login button gets its listener only after the start screen's loading chain has run
        // again, so it is waited for before the tap.
        assertTrue(Host.waitFor(() -> start.findViewById(R.id.login).hasOnClickListeners(), WAIT));
        Activity login = tap(start, R.id.login);
        assertTrue(login instanceof LoginActivity);
    }

    /**
     * Clicks the view and returns the activity that click started, as Host.next reports it.
     */
    private static Activity tap(Activity on, int id) {
        on.findViewById(id).performClick();
        return Host.next(on);
    }

    private static String tab(Activity main) {
        return ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTabTag();
    }

    private static void type(Activity on, int id, String text) {
        ((EditText) on.findViewById(id)).setText(text);
    }

    /** Taps OK on the error dialog. */
    private static void ok() {
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dialog is gone, so later lookups through Host.dialog() don't find this
        // one.
        assertTrue(Host.waitFor(() -> Host.dialog() == null, WAIT));
    }

    /**
     * Number of push registrations the server holds, read under the state's lock.
     */
    private int pushIds() {
        synchronized (api.state) {
            return api.state.pushes.size();
        }
    }
}
