// Stand-in for the app's JSON API server: search. search.view finds the users whose nick and the
// tasks whose text hold the query (users first, then tasks newest first, in pages), with the hit
// marked in the abstract; the suggester (config's androidSuggesterRootUri, action "suggest") offers
// the nicks and the words of tasks that begin with the query.
package stub.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static stub.api.Http.obj;
import static stub.api.Http.put;

class SearchHandlers {
    /** exception_type of search errors: 10 query too short */
    private static final int SEARCH = 20;
    private static final int MIN_QUERY = 3;
    private static final int MAX_SUGGESTIONS = 10;
    private static final Locale TR = new Locale("tr");

    private final ApiServer server;
    private final State state;

    SearchHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("search.view", true, this::search);
        server.action("suggest", true, this::suggest);
    }

    private static String query(Http.Req r) throws ApiError {
        String q = r.param("query") == null ? "" : r.param("query").trim();
        if (q.length() < MIN_QUERY) {
            throw new ApiError(SEARCH, 10);
        }
        return q;
    }

    /** The stretch of text around the first hit, the hit in bold; null without a hit. */
    private static String abstractOf(String text, String q) {
        int at = text.toLowerCase(TR).indexOf(q.toLowerCase(TR));
        if (at < 0) {
            return null;
        }
        int from = Math.max(0, at - 40);
        int to = Math.min(text.length(), at + q.length() + 60);
        return (from > 0 ? "…" : "") + text.substring(from, at) + "<b>" + text.substring(at, at + q.length()) + "</b>"
                + text.substring(at + q.length(), to) + (to < text.length() ? "…" : "");
    }

    private JSONObject search(Http.Req r) throws ApiError {
        String q = query(r);
        Set<Integer> refs = new LinkedHashSet<Integer>();
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (State.User u : state.users.values()) {
            if (abstractOf(u.nick, q) != null) {
                refs.add(u.id);
                // a user row shows its abstract as plain text
                hits.add(obj("model_type_id", State.MODEL_USER, "model_id", u.id, "title", u.nick,
                        "abstract", u.nick + " – " + u.points + " puan"));
            }
        }
        for (State.Task t : state.tasks.descendingMap().values()) {
            String hit = abstractOf(State.plain(t.content), q);
            if (hit != null) {
                JSONObject o = state.taskElement(t, r.user, refs);
                put(o, "model_type_id", State.MODEL_TASK);
                put(o, "model_id", t.id);
                put(o, "title", State.abstractOf(t.content, 40));
                hits.add(put(o, "abstract", hit));
            }
        }
        // a hit's cursor is its place counted from the end, so the list pages like a newest-first one
        List<Integer> places = new ArrayList<Integer>();
        for (int i = hits.size(); i > 0; i--) {
            places.add(i);
        }
        JSONObject results = Http.page(places, i -> i, i -> hits.get(hits.size() - i), r.intParam("last_id"),
                State.PAGE_SIZE);
        return obj("success", true, "users_data", state.usersData(refs), "data", obj("results", results));
    }

    /** Suggestions: the nicks holding the query, then the tasks' words beginning with it. */
    private JSONObject suggest(Http.Req r) throws ApiError {
        String q = query(r).toLowerCase(TR);
        Set<String> found = new LinkedHashSet<String>();
        for (State.User u : state.users.values()) {
            if (u.nick.toLowerCase(TR).contains(q)) found.add(u.nick);
        }
        for (State.Task t : state.tasks.descendingMap().values()) {
            for (String word : State.plain(t.content).split("[^\\p{L}\\p{N}]+")) {
                if (word.toLowerCase(TR).startsWith(q)) found.add(word.toLowerCase(TR));
            }
        }
        JSONArray data = new JSONArray();
        for (String s : found) {
            if (data.length() == MAX_SUGGESTIONS) break;
            data.put(obj("query", s));
        }
        return Http.ok(data);
    }
}
