package com.selrotix.tr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.api.ApiServer;
import stub.api.State;
import stub.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = Host.startServers();
    }

    @After
    public void tearDown() {
        Host.stopServers();
    }

    private void shot(Activity a, String name) throws Exception {
        Host.savePng(Host.screen(a), new File("/tmp/profile/" + name + ".png"));
        System.out.println("== " + name + " " + a.getClass().getSimpleName() + " " + Host.texts(Host.screen(a)));
    }

    private Activity login(String nick) {
        Activity start = Robolectric.buildActivity(StartNotloggedActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> start.findViewById(R.id.login).hasOnClickListeners(), 10000));
        start.findViewById(R.id.login).performClick();
        Activity login = Host.follow(start);
        ((EditText) login.findViewById(R.id.nickText)).setText(nick);
        ((EditText) login.findViewById(R.id.passwordText)).setText("secret1");
        login.findViewById(R.id.loginSubmitButton).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        return Host.follow(login);
    }

    private static List<View> withId(View v, int id, List<View> out) {
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) withId(((ViewGroup) v).getChildAt(i), id, out);
        }
        return out;
    }

    /** Taps the text shown (its nearest clickable ancestor gets the tap, as on a screen). */
    private static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + Host.texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        State s = api.state;
        synchronized (s) {
            State.User ali = s.addUser("ali@example.com", "ali", "secret1", 2, 2000, 3);
            State.User bob = s.addUser("bob@example.com", "bob", "secret1", 2, 2000, 3);
            State.Task t1 = s.addTask(ali, 1, "Türev nasıl alınır? f(x)=x^2 fonksiyonunun türevi", 10, new ArrayList<>());
            State.Task t2 = s.addTask(bob, 2, "Matris çarpımı nasıl yapılır, örnek verir misiniz?", 12, new ArrayList<>());
            s.addResponse(t1, bob, "f'(x) = 2x olur.");
            s.addResponse(t2, ali, "Satır çarpı sütun.");
            s.invite(bob, ali);
        }
        Activity main = login("ali");
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        Host.pass(1000);
        shot(main, "j15-search");
        android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) main.getWindow().getDecorView().findViewById(R.id.abs__search_src_text);
        System.out.println("field " + field);
        field.requestFocus();
        field.setText("Tür");
        Host.pass(3000);
        System.out.println("popup " + field.isPopupShowing() + " adapter " + field.getAdapter() + " count " + (field.getAdapter() == null ? -1 : field.getAdapter().getCount()));
        shot(main, "j15-suggest");
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("started " + next + " " + (next == null ? null : next.getExtras()));
    }
}
