// Stand-in for the app's JSON API server: accounts and sessions. user.normal.authorize and
// user.normal.register answer an auth_token and the user, user.forgot looks the e-mail up,
// user.push.edit and user.push.delete keep the installation's push id.
package stub.api;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static stub.api.Http.obj;
import static stub.api.Http.put;

class UserHandlers {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** exception_type of account errors (code 111 carries validation_errors) and of user.forgot errors */
    private static final int ACCOUNT = 10;
    private static final int FORGOT = 100;
    /** The app keeps at most 30 bytes of the nick. */
    private static final int MAX_NICK_BYTES = 30;

    private final ApiServer server;
    private final State state;

    UserHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("user.normal.authorize", false, this::authorize);
        server.action("user.normal.register", false, this::create);
        server.action("user.forgot", false, this::forgot);
        server.action("user.push.edit", true, this::pushEdit);
        server.action("user.push.delete", true, this::pushDelete);
    }

    private JSONObject signedIn(State.User u, String installationUuid) {
        return Http.ok(obj("auth_token", state.signIn(u, installationUuid), "user_data", state.authUserJson(u)));
    }

    private JSONObject authorize(Http.Req r) throws ApiError {
        String nick = trim(r.param("nick"));
        String password = r.param("password");
        String uuid = r.param("installation_uuid");
        if (nick == null || password == null || uuid == null) {
            throw ApiError.generic(1400);
        }
        State.User u = state.userByNick(nick);
        if (u == null) {
            throw ApiError.generic(1022);
        }
        if (!u.password.equals(password)) {
            throw ApiError.generic(1025);
        }
        return signedIn(u, uuid);
    }

    private JSONObject create(Http.Req r) throws ApiError {
        String email = trim(r.param("username"));
        String nick = trim(r.param("nick"));
        String password = r.param("password");
        String uuid = r.param("installation_uuid");
        if (uuid == null) {
            throw ApiError.generic(1400);
        }
        JSONObject errors = new JSONObject();
        if (email == null || !EMAIL.matcher(email).matches()) {
            put(errors, "username", "Geçerli bir e-posta adresi girin");
        } else if (state.userByEmail(email) != null) {
            put(errors, "username", "Bu e-posta adresi zaten kayıtlı");
        }
        if (nick == null || nick.isEmpty()) {
            put(errors, "nick", "Kullanıcı adı gerekli");
        } else if (nick.getBytes(StandardCharsets.UTF_8).length > MAX_NICK_BYTES) {
            put(errors, "nick", "Kullanıcı adı en fazla 30 karakter olabilir");
        } else if (state.userByNick(nick) != null) {
            put(errors, "nick", "Bu kullanıcı adı alınmış");
        }
        if (password == null || password.length() < 6 || password.length() > 64) {
            put(errors, "password", "Şifre 6 ile 64 karakter arasında olmalı");
        }
        Integer gender = r.intParam("gender");
        Integer birthYear = r.intParam("birth_year");
        Integer gradeId = r.intParam("grade_id");
        if (gender == null || gender != 1 && gender != 2) {
            put(errors, "gender", "Cinsiyet seçin");
        }
        if (birthYear == null || birthYear < 1900 || birthYear > Calendar.getInstance().get(Calendar.YEAR)) {
            put(errors, "birth_year", "Doğum yılı seçin");
        }
        if (gradeId == null || state.grade(gradeId) == null) {
            put(errors, "grade_id", "Eğitim seviyesi seçin");
        }
        if (errors.length() > 0) {
            throw new ApiError(ACCOUNT, 111, errors);
        }
        return signedIn(state.addUser(email, nick, password, gender, birthYear, gradeId), uuid);
    }

    private JSONObject forgot(Http.Req r) throws ApiError {
        String email = trim(r.param("username"));
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new ApiError(FORGOT, 10, obj("username", "Geçerli bir e-posta adresi girin"));
        }
        State.User u = state.userByEmail(email);
        if (u == null) {
            throw new ApiError(FORGOT, 20);
        }
        // the mail itself is out of reach here: the stand-in says where it would go
        System.out.println("API stand-in: password reminder for " + u.nick + " sent to " + u.email);
        return Http.ok(null);
    }

    private JSONObject pushEdit(Http.Req r) throws ApiError {
        State.Push p = new State.Push();
        p.userId = r.user.id;
        p.pushId = r.param("push_id") == null ? "" : r.param("push_id");
        Integer provider = r.intParam("provider");
        p.provider = provider == null ? 1 : provider;
        state.pushes.put(r.param("installation_uuid"), p);
        return Http.ok(null);
    }

    private JSONObject pushDelete(Http.Req r) {
        State.Push p = state.pushes.get(r.param("installation_uuid"));
        String pushId = r.param("push_id");
        if (p != null && (pushId == null || pushId.equals(p.pushId))) {
            state.pushes.remove(r.param("installation_uuid"));
        }
        return Http.ok(null);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
