/*
 * Tests search from the main screen's search tab against the stub server, seeded with ali, who
 * searches, and kimyager, who asked the one task TASK. search types into the search field, presses
 * the search key and hands the resulting ACTION_SEARCH intent back to the main activity, whose tab
 * content then shows results. The second test clears SearchFragment's static last-query fields to
 * act as a new process and checks that the tab still shows the last search.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stub.api.State;
import stub.host.Host;

import static com.selrotix.tr.ProfileJobsTest.follow;
import static com.selrotix.tr.ProfileJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: search with suggestions, and the last search kept by the search tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest extends JobsTestBase {
    private static final String TASK = "Kimya: mol kavramı nedir, nasıl hesaplanır?";

    @Before
    public void setUp() {
        synchronized (api.state) {
            api.state.addUser("ali@example.com", "ali", "secret1", 2, 2000, 3);
            // The nick kimyager and TASK's word kimya both start with kim, which yields the
            // expected suggestions.
            State.User k = api.state.addUser("kim@example.com", "kimyager", "secret1", 1, 1999, 4);
            api.state.addTask(k, 3, TASK, 10, new ArrayList<>());
        }
    }

    private static void openSearchTab(Activity main) {
        bottomTab(main, 3);
        // Waits until the search field can be found in the window.
        assertTrue(Host.waitFor(() -> searchField(main) != null, 15000));
    }

    private static AutoCompleteTextView searchField(Activity main) {
        return (AutoCompleteTextView) main.getWindow().getDecorView().findViewById(R.id.abs__search_src_text);
    }

    /** The user types the query and presses the search key; the search comes back to the (singleTop) main screen. */
    private static void search(Activity main, String query) {
        AutoCompleteTextView field = searchField(main);
        field.setText(query);
        // The search key starts an ACTION_SEARCH activity, captured from the shadow and delivered
        // to main.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        Host.newIntent(main, search);
    }

    private static View results(Activity main) {
        return main.findViewById(android.R.id.tabcontent);
    }

    @Test
    public void j15SuggestionsThenResultsOpenTheirTaskOrProfile() {
        Activity main = Host.logIn("ali", "secret1");
        openSearchTab(main);
        AutoCompleteTextView field = searchField(main);
        field.requestFocus();
        field.setText("kim");
        // the typed text first, then the server's suggestions: the nick, then the tasks' words
        List<String> suggestions = new ArrayList<>();
        // Three rows: the typed text and two server suggestions; the suggestions arrive later, so
        // the count is polled.
        assertTrue(Host.waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 3, 15000));
        ListAdapter rows = field.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Cursor c = (Cursor) rows.getItem(i);
            suggestions.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        assertEquals("[kim, kimyager, kimya]", suggestions.toString());

        search(main, "kim");
        assertTrue(Host.waitFor(() -> find(results(main), TASK) != null, 15000));
        tap(results(main), TASK);
        Activity task = follow(main, "Cevapla");
        assertTrue(task instanceof TaskViewActivity);
        // A task opened from search results carries swipe set to block.
        assertEquals("block", task.getIntent().getStringExtra("swipe"));
        // A user row shows the nick followed by an en dash.
        tap(results(main), "kimyager – ");
        // 1 soru marks kimyager's profile with his one task.
        Activity profile = follow(main, "1 soru");
        assertTrue(profile instanceof OtherProfileActivity);

        // A query matching nothing must replace the earlier results with the empty message.
        search(main, "xyz");
        assertTrue(Host.waitFor(() -> find(results(main), TASK) == null
                && find(results(main), main.getString(R.string.no_search_results)) != null, 15000));
    }

    @Test
    public void theSearchTabShowsTheLastSearchAfterARestartAndWithOtherExtras() {
        Activity main = Host.logIn("ali", "secret1");
        openSearchTab(main);
        search(main, "mol");
        assertTrue(Host.waitFor(() -> find(results(main), TASK) != null, 15000));

        // the app starts anew (a new process keeps nothing but the stored preferences) and resumes the session
        ReflectionHelpers.setStaticField(SearchFragment.class, "LAST_QUERY", null);
        ReflectionHelpers.setStaticField(SearchFragment.class, "LAST_USER_QUERY", null);
        // Launches the app again and follows two screens on to the main screen of the resumed
        // session.
        Activity again = Host.next(Host.next(Host.launch()));

        // a push notification brings the main screen to the profile tab, then the user opens search
        Intent push = new Intent(again, MainActivity.class);
        push.putExtra("notification", "gcm");
        push.putExtra("tab", MainActivity.TAB_PROFILE);
        push.putExtra("uppTab", 1);
        // Arriving through the push on another tab must not lose the kept search.
        Host.newIntent(again, push);
        openSearchTab(again);
        assertTrue(Host.waitFor(() -> find(results(again), TASK) != null, 15000));
        // The field shows the restored query as well as its results.
        assertEquals("mol", searchField(again).getText().toString());
    }
}
