// Stand-in for the app's JSON API server: profiles and friends. user.view (my profile or another
// user's: the stats, with the buddy relationship as I see it, and the lists tasks, responses,
// notifications (mine only) and buddies (another's), in pages), buddy.invite and buddy.accept.
package stub.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import static stub.api.Http.obj;

class SocialHandlers {
    /** exception_types: buddies (codes 1 unsupported, 7 validation), profile (10 no such user) */
    private static final int BUDDIES = 30, PROFILE = 110;

    private final ApiServer server;
    private final State state;

    SocialHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("user.view", true, this::view);
        server.action("buddy.invite", true, this::invite);
        server.action("buddy.accept", true, this::accept);
    }

    /** ModelUserDetailed: the user's stats and buddy_relationship as the viewer sees it. */
    private JSONObject stats(State.User u, State.User viewer) {
        int tasks = 0, responses = 0, thanks = 0, thanked = 0;
        for (State.Task t : state.tasks.values()) {
            if (t.userId == u.id) tasks++;
            for (State.Response r : t.responses) {
                if (r.userId == u.id) {
                    responses++;
                    thanks += r.thanks;
                    if (r.thanks > 0) thanked++;
                }
            }
        }
        return obj("tasks", tasks, "responses", responses, "the_best_resps", 0, "curr_the_best_resps", 0,
                "total_thanks", thanks, "unique_thanks", thanked, "points", u.points,
                "buddy_relationship", state.relationship(viewer.id, u.id));
    }

    /**
     * user.view[/<id>]: the first page carries every list of the screen (the own-profile tabs share
     * one request); a next page (list=<name>, last_id) only the list asked for. user comes always.
     */
    private JSONObject view(Http.Req r) throws ApiError {
        State.User u = r.suffix.isEmpty() || r.suffix.get(0).isEmpty() ? r.user : state.users.get(r.suffixInt(0));
        if (u == null) {
            throw new ApiError(PROFILE, 10);
        }
        String list = r.param("list");
        Integer lastId = r.intParam("last_id");
        Set<Integer> refs = new LinkedHashSet<Integer>();
        JSONObject data = obj("user", stats(u, r.user));
        if (list == null || list.equalsIgnoreCase("tasks")) {
            List<State.Task> tasks = new ArrayList<State.Task>();
            for (State.Task t : state.tasks.descendingMap().values()) {
                if (t.userId == u.id) tasks.add(t);
            }
            Http.put(data, "tasks", Http.page(tasks, t -> t.id, t -> state.taskElement(t, r.user, refs), lastId,
                    State.PAGE_SIZE));
        }
        if (list == null || list.equalsIgnoreCase("responses")) {
            // the answered tasks, newest answer first, paged by the answer's id
            List<State.Response> answers = new ArrayList<State.Response>();
            for (State.Task t : state.tasks.values()) {
                for (State.Response x : t.responses) {
                    if (x.userId == u.id) answers.add(x);
                }
            }
            Collections.sort(answers, (a, b) -> b.id - a.id);
            Http.put(data, "responses", Http.page(answers, x -> x.id,
                    x -> state.taskElement(state.tasks.get(x.taskId), r.user, refs), lastId, State.PAGE_SIZE));
        }
        if (u == r.user && (list == null || list.equalsIgnoreCase("notifications"))) {
            List<State.Notification> mine = new ArrayList<State.Notification>();
            for (State.Notification n : state.notifications) {
                if (n.userId == u.id) mine.add(0, n);
            }
            Http.put(data, "notifications", Http.page(mine, n -> n.id, n -> state.notificationJson(n, refs), lastId,
                    State.PAGE_SIZE));
        }
        if (u != r.user && (list == null || list.equalsIgnoreCase("buddies"))) {
            List<Integer> buddies = new ArrayList<Integer>(state.idSet(state.buddies, u.id));
            Collections.sort(buddies, Collections.reverseOrder());
            refs.addAll(buddies);
            Http.put(data, "buddies", Http.page(buddies, id -> id, id -> id, lastId, State.PAGE_SIZE));
        }
        return obj("success", true, "users_data", state.usersData(refs), "data", data);
    }

    private State.User other(Http.Req r) throws ApiError {
        State.User other;
        try {
            other = state.users.get(r.suffixInt(0));
        } catch (ApiError e) {
            throw new ApiError(BUDDIES, 7);
        }
        if (other == null) {
            throw new ApiError(BUDDIES, 7);
        }
        return other;
    }

    /** buddy.invite/<id>: only a stranger can be invited. */
    private JSONObject invite(Http.Req r) throws ApiError {
        State.User other = other(r);
        if (state.relationship(r.user.id, other.id) != 1) {
            throw new ApiError(BUDDIES, 1);
        }
        state.invite(r.user, other);
        return Http.ok(null);
    }

    /** buddy.accept/<inviter id>: only a pending invitation to me can be accepted. */
    private JSONObject accept(Http.Req r) throws ApiError {
        State.User inviter = other(r);
        if (state.relationship(r.user.id, inviter.id) != 2) {
            throw new ApiError(BUDDIES, 1);
        }
        state.accept(r.user, inviter);
        return Http.ok(null);
    }
}
