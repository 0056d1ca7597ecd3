// Stand-in for the app's JSON API server: the community lists. chat.index gives my buddies, online
// (signed in to the comet stand-in) and offline, the invitations waiting for me and the Facebook
// friends to invite; buddy.hide puts a waiting invitation away ("not now").
package stub.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import static stub.api.Http.obj;

class ChatHandlers {
    /** exception_type of community errors: 10 malformed, 11 no such invitation */
    private static final int COMMUNITY = 140;

    private final ApiServer server;
    private final State state;

    ChatHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("chat.index", true, this::index);
        server.action("buddy.hide", true, this::hide);
    }

    private Set<Integer> of(Map<Integer, Set<Integer>> map, int userId) {
        return map.containsKey(userId) ? map.get(userId) : Collections.<Integer>emptySet();
    }

    /** Users go in as ids, themselves in users_data; offline is paged (list=offline, last_id). */
    private JSONObject index(Http.Req r) throws ApiError {
        List<Integer> online = new ArrayList<Integer>();
        List<Integer> offline = new ArrayList<Integer>();
        Set<Integer> buddies = new TreeSet<Integer>(Collections.reverseOrder());
        buddies.addAll(of(state.buddies, r.user.id));
        for (int id : buddies) {
            (state.online.contains(id) ? online : offline).add(id);
        }
        Set<Integer> inviters = of(state.invitations, r.user.id);
        Integer lastId = "offline".equals(r.param("list")) ? r.intParam("last_id") : null;
        JSONObject data = obj("online", obj("items", new JSONArray(online), "last_id", 0),
                "offline", Http.page(offline, id -> id, id -> id, lastId, State.PAGE_SIZE),
                "invitations", obj("items", new JSONArray(inviters), "last_id", 0),
                "fb_invitations", state.fbInvitations(r.user),
                "data_hash", Http.md5(buddies.toString()));
        List<Integer> refs = new ArrayList<Integer>(buddies);
        refs.addAll(inviters);
        return obj("success", true, "users_data", state.usersData(refs), "data", data);
    }

    private JSONObject hide(Http.Req r) throws ApiError {
        int inviter;
        try {
            inviter = r.suffixInt(0);
        } catch (ApiError e) {
            throw new ApiError(COMMUNITY, 10);
        }
        if (!of(state.invitations, r.user.id).contains(inviter)) {
            throw new ApiError(COMMUNITY, 11);
        }
        state.invitations.get(r.user.id).remove(inviter);
        return Http.ok(null);
    }
}
