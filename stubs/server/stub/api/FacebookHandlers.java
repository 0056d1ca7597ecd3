// Stand-in for the app's JSON API server: signing in with Facebook. user.fb.authorize signs in the
// account bound to the token's Facebook id, or keeps a new identity by installation_uuid and asks
// for the missing fields; user.fb.register makes the account for the kept identity; user.fb.merge
// binds the token's Facebook id to the signed-in user. /fb/<id>.png is an account's picture.
//
// Whose token it is: the stand-in cannot ask Facebook, so the token names the identity itself:
// "<facebook id>[:<name>]" (e.g. -Dfb.token=100001:Ayse Kaya). Every token seen makes that account
// known; chat.index lists the known accounts as fb_invitations (State.fbInvitations).
package stub.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static stub.api.Http.obj;

class FacebookHandlers {
    /** exception_type of Facebook errors and the codes used */
    private static final int FACEBOOK = 80;
    private static final int INVALID_TOKEN = 60;
    private static final int FIELDS_MISSING = 100;
    private static final int BOUND_TO_ANOTHER_USER = 110;
    private static final int ALREADY_BOUND = 116;
    /** The app keeps at most 30 bytes of the nick. */
    private static final int MAX_NICK_BYTES = 30;

    private final ApiServer server;
    private final State state;

    FacebookHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("user.fb.authorize", false, this::authorize);
        server.action("user.fb.register", false, this::create);
        server.action("user.fb.merge", true, this::merge);
        server.path("/fb/", this::picture);
    }

    /** The Facebook id the token names, made known with its name; 80/60 without a token or when it expired. */
    private String fbId(Http.Req r) throws ApiError {
        String token = r.param("fb_token") == null ? "" : r.param("fb_token");
        int colon = token.indexOf(':');
        String id = (colon < 0 ? token : token.substring(0, colon)).trim();
        String name = colon < 0 ? "" : token.substring(colon + 1).trim();
        // expires: the milliseconds the token has left
        String expires = r.param("expires");
        if (id.isEmpty() || expires == null || !expires.matches("\\d{1,18}") || Long.parseLong(expires) == 0) {
            throw new ApiError(FACEBOOK, INVALID_TOKEN);
        }
        state.fbAccounts.put(id, name.isEmpty() ? state.fbAccounts.getOrDefault(id, "Facebook " + id) : name);
        return id;
    }

    private JSONObject signedIn(State.User u, String installationUuid) {
        return obj("success", true, "code", 1,
                "data", obj("auth_token", state.signIn(u, installationUuid), "user_data", state.authUserJson(u)));
    }

    private JSONObject authorize(Http.Req r) throws ApiError {
        String uuid = r.param("installation_uuid");
        if (uuid == null) {
            throw ApiError.generic(1400);
        }
        String fbId = fbId(r);
        State.User u = state.userByFbId(fbId);
        if (u != null) {
            return signedIn(u, uuid);
        }
        state.fbPending.put(uuid, fbId);
        JSONArray missing = new JSONArray();
        missing.put("gender");
        missing.put("grade_id");
        return obj("success", true, "message", "Kaydı tamamlamak için cinsiyetinizi ve eğitim seviyenizi seçin",
                "data", obj("code", 2, "missing_fields", missing));
    }

    private JSONObject create(Http.Req r) throws ApiError {
        String uuid = r.param("installation_uuid");
        String fbId = uuid == null ? null : state.fbPending.get(uuid);
        if (fbId == null) {
            throw new ApiError(FACEBOOK, INVALID_TOKEN);
        }
        Integer gender = r.intParam("gender");
        Integer gradeId = r.intParam("grade_id");
        if (gender == null || gender != 1 && gender != 2 || gradeId == null || state.grade(gradeId) == null
                || !"1".equals(r.param("accept_terms"))) {
            throw new ApiError(FACEBOOK, FIELDS_MISSING);
        }
        State.User u = state.userByFbId(fbId);
        if (u == null) {
            u = state.addUser(null, nick(state.fbAccounts.get(fbId)), UUID.randomUUID().toString(), gender, 0, gradeId);
            u.fbId = fbId;
        }
        state.fbPending.remove(uuid);
        return signedIn(u, uuid);
    }

    /** A free nick made of the name's letters and digits (room left for a number), numbered when taken. */
    private String nick(String name) {
        String base = name.replaceAll("[^\\p{L}\\p{N}]", "");
        while (base.getBytes(StandardCharsets.UTF_8).length > MAX_NICK_BYTES - 3) {
            base = base.substring(0, base.length() - 1);
        }
        String nick = base;
        for (int i = 2; state.userByNick(nick) != null; i++) {
            nick = base + i;
        }
        return nick;
    }

    private JSONObject merge(Http.Req r) throws ApiError {
        String fbId = fbId(r);
        State.User owner = state.userByFbId(fbId);
        if (owner != null && owner != r.user) {
            throw new ApiError(FACEBOOK, BOUND_TO_ANOTHER_USER);
        }
        if (r.user.fbId != null && !r.user.fbId.equals(fbId)) {
            throw new ApiError(FACEBOOK, ALREADY_BOUND);
        }
        r.user.fbId = fbId;
        return Http.ok(obj("user_data", state.authUserJson(r.user)));
    }

    private void picture(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().replaceFirst("^/fb/(.*)\\.png$", "$1");
        boolean known;
        synchronized (state) {
            known = state.fbAccounts.containsKey(id);
        }
        if (!known) {
            Http.send(ex, 404, "text/plain", "no such account".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Http.send(ex, 200, "image/png", StaticHandlers.png(50, 50, 0x3B5998));
    }
}
