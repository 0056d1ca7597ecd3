// Stand-in for the app's JSON API server: the in-memory state (grades, subjects, users, sessions,
// push ids, tasks, answers, tickets, attachments, buddies, presence) and the JSON shapes the app
// reads for them. The API handlers and the comet stand-in share one instance; whoever touches it
// holds its lock (synchronized (state) {...}), and listeners are told of new tasks and answers.
package stub.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static stub.api.Http.obj;
import static stub.api.Http.put;

public class State {
    // the limits config.index announces and the handlers keep to
    public static final int MIN_TASK_POINTS = 5;
    public static final int MAX_TASK_POINTS = 50;
    public static final int MAX_RESPONSES = 2;
    public static final int MIN_BODY_LENGTH = 10;
    public static final int MAX_BODY_LENGTH = 2000;
    public static final int MIN_RESPONSE_LENGTH = 2;
    public static final int PAGE_SIZE = 10;
    public static final int PRELOAD_PREV = 2;
    public static final int PRELOAD_NEXT = 2;
    public static final int START_POINTS = 200;
    /** Seconds a ticket survives without typing (ticket_valid), and its hard limit (valid_by_rank). */
    public static final int TICKET_VALID = 180;
    public static final int TICKET_RANK_VALID = 600;
    /** Live tickets one user may hold on other tasks. */
    public static final int USER_TICKETS = 1;
    /** Seconds after a task's first answer during which it may still be answered. */
    public static final int FIRST_RESPONSE_WINDOW = 24 * 3600;
    /** Notification events (ModelNotification.NotificationEvent) and model types (ModelType) the stand-in uses. */
    public static final int EVENT_BUDDY_ACCEPT = 1, EVENT_RESPONSE_ADD = 16, EVENT_BUDDY_INVITATION = 30;
    public static final int MODEL_TASK = 1, MODEL_USER = 3;

    private static final int[] RANK_POINTS = {0, 300, 1000};
    private static final String[] RANK_NAMES = {"Çırak", "Kalfa", "Usta"};
    private static final String[] RANK_COLORS = {"#3F9AE8", "#2E9E4F", "#D9822B"};

    /** A grade or a subject, with the colour of its placeholder icon. */
    public static class Category {
        public final int id;
        public final String name;
        public final int color;

        Category(int id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }
    }

    public static class User {
        public int id;
        public String email, nick, password, authHash, fbId;
        public int gender, birthYear, gradeId, points;
        public long created;
    }

    public static class Session {
        public int userId;
        public String installationUuid;
    }

    public static class Push {
        public int userId;
        public String pushId;
        public int provider;
    }

    public static class Attachment {
        public int id;
        public String type, extension;
        public byte[] data, thumbnail;
    }

    public static class Task {
        public int id, userId, subjectId, gradeId, points;
        public String content;
        public long created;
        public final List<Attachment> attachments = new ArrayList<Attachment>();
        public final List<Response> responses = new ArrayList<Response>();
    }

    public static class Response {
        public int id, taskId, userId, thanks;
        public String content;
        public long created;
    }

    public static class Ticket {
        public int id, taskId, userId;
        public long validByRank;
        public Long validByAjax;

        /** The last epoch second the ticket is good for: valid_by_ajax once an update set it. */
        public long validUntil() {
            return validByAjax != null ? validByAjax : validByRank;
        }
    }

    /** A notification for one user, made by the stand-in from what happens to them. */
    public static class Notification {
        public int id, userId, event, fromUserId, modelTypeId, modelId;
        /** text: a template (%1$s the sender's nick, %2$s the content); more: details under moreLabel, or null */
        public String text, content, moreLabel, more;
        public long created;
    }

    /** Told of new tasks and answers, under the state's lock. */
    public interface Listener {
        void taskAdded(Task task);

        void responseAdded(Task task, Response response);
    }

    /** http://127.0.0.1:<port>, the root of every URL handed out. */
    public final String base;
    public final List<Category> grades = new ArrayList<Category>();
    public final List<Category> subjects = new ArrayList<Category>();
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** auth_token to session */
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    /** installation_uuid to push registration */
    public final Map<String, Push> pushes = new HashMap<String, Push>();
    public final TreeMap<Integer, Task> tasks = new TreeMap<Integer, Task>();
    public final Map<Integer, Attachment> attachments = new HashMap<Integer, Attachment>();
    public final List<Ticket> tickets = new ArrayList<Ticket>();
    /** user id to the ids of their buddies (both directions are kept) */
    public final Map<Integer, Set<Integer>> buddies = new HashMap<Integer, Set<Integer>>();
    /** invited user id to the ids of the users who invited them, while pending */
    public final Map<Integer, Set<Integer>> invitations = new HashMap<Integer, Set<Integer>>();
    /** task id to (user id to "observing" or "answering") */
    public final Map<Integer, Map<Integer, String>> presence = new HashMap<Integer, Map<Integer, String>>();
    public final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /** newest last */
    public final List<Notification> notifications = new ArrayList<Notification>();
    /** ids of the users signed in to the comet stand-in (kept by it) */
    public final Set<Integer> online = new LinkedHashSet<Integer>();
    /** Facebook id to name, for every Facebook account a token was seen of */
    public final Map<String, String> fbAccounts = new LinkedHashMap<String, String>();
    /** installation_uuid to the Facebook id that authorized there and has no account yet */
    public final Map<String, String> fbPending = new HashMap<String, String>();

    private int lastUserId = 0;
    private int lastTaskId = 1000;
    private int lastResponseId = 5000;
    private int lastAttachmentId = 0;
    private int lastTicketId = 0;
    private int lastNotificationId = 0;

    public State(String base) {
        this.base = base;
        String[] gradeNames = {"İlkokul", "Ortaokul", "Lise", "Üniversite"};
        int[] gradeColors = {0x8E44AD, 0x16A085, 0xC0392B, 0x2C3E50};
        // the app sends the 1-based position in this list as grade_id, so ids are 1..N in order
        for (int i = 0; i < gradeNames.length; i++) {
            grades.add(new Category(i + 1, gradeNames[i], gradeColors[i]));
        }
        String[] subjectNames = {"Matematik", "Fizik", "Kimya", "Biyoloji", "Türkçe", "Tarih", "Coğrafya", "İngilizce"};
        int[] subjectColors = {0x2980B9, 0xD35400, 0x27AE60, 0x8BC34A, 0xE74C3C, 0x795548, 0x009688, 0x9B59B6};
        for (int i = 0; i < subjectNames.length; i++) {
            subjects.add(new Category(i + 1, subjectNames[i], subjectColors[i]));
        }
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The app's date form, in this machine's time zone as the app reads it in the device's. */
    public static String date(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000));
    }

    public Category grade(int id) {
        return find(grades, id);
    }

    public Category subject(int id) {
        return find(subjects, id);
    }

    private static Category find(List<Category> list, int id) {
        for (Category c : list) {
            if (c.id == id) return c;
        }
        return null;
    }

    // ---- users and sessions

    public User addUser(String email, String nick, String password, int gender, int birthYear, int gradeId) {
        User u = new User();
        u.id = ++lastUserId;
        u.email = email;
        u.nick = nick;
        u.password = password;
        u.gender = gender;
        u.birthYear = birthYear;
        u.gradeId = gradeId;
        u.points = START_POINTS;
        u.created = now();
        u.authHash = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return u;
    }

    public User userByNick(String nick) {
        for (User u : users.values()) {
            if (u.nick.equalsIgnoreCase(nick)) return u;
        }
        return null;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** A new auth_token (32 characters) for the user on this installation, replacing its earlier one. */
    public String signIn(User u, String installationUuid) {
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            if (it.next().installationUuid.equals(installationUuid)) it.remove();
        }
        Session s = new Session();
        s.userId = u.id;
        s.installationUuid = installationUuid;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        return token;
    }

    /** The user the credentials belong to, or null. */
    public User authenticate(String nick, String installationUuid, String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || !s.installationUuid.equals(installationUuid)) {
            return null;
        }
        User u = users.get(s.userId);
        return u != null && u.nick.equals(nick) ? u : null;
    }

    /** buddy_relationship of other as me sees it: 1 strangers, 2 invited by other, 3 invited by me, 4 buddies, 5 myself. */
    public int relationship(int me, int other) {
        if (me == other) return 5;
        if (buddies.containsKey(me) && buddies.get(me).contains(other)) return 4;
        if (invitations.containsKey(other) && invitations.get(other).contains(me)) return 3;
        if (invitations.containsKey(me) && invitations.get(me).contains(other)) return 2;
        return 1;
    }

    public User userByFbId(String fbId) {
        for (User u : users.values()) {
            if (fbId.equals(u.fbId)) return u;
        }
        return null;
    }

    /** chat.index fb_invitations (ModelUserFacebook: id, name, picture): the known Facebook accounts but the user's own; none before the user connects Facebook. */
    public JSONObject fbInvitations(User u) {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> e : fbAccounts.entrySet()) {
            if (u.fbId != null && !e.getKey().equals(u.fbId)) {
                items.put(obj("id", e.getKey(), "name", e.getValue(), "picture", base + "/fb/" + e.getKey() + ".png"));
            }
        }
        return obj("items", items, "last_id", 0);
    }

    /** me invites other (who must be a stranger to me); other is told and may accept. */
    public void invite(User me, User other) {
        idSet(invitations, other.id).add(me.id);
        addNotification(other.id, EVENT_BUDDY_INVITATION, me, "%1$s seni arkadaş olarak eklemek istiyor", "", MODEL_USER, me.id,
                null, null);
    }

    /** me accepts the invitation of inviter (relationship 2): both become buddies, and inviter is told. */
    public void accept(User me, User inviter) {
        idSet(invitations, me.id).remove(inviter.id);
        idSet(buddies, me.id).add(inviter.id);
        idSet(buddies, inviter.id).add(me.id);
        addNotification(inviter.id, EVENT_BUDDY_ACCEPT, me, "%1$s arkadaşlık davetini kabul etti", "", MODEL_USER, me.id,
                null, null);
    }

    public Set<Integer> idSet(Map<Integer, Set<Integer>> map, int userId) {
        return map.computeIfAbsent(userId, k -> new LinkedHashSet<Integer>());
    }

    public Notification addNotification(int userId, int event, User from, String text, String content, int modelTypeId,
            int modelId, String moreLabel, String more) {
        Notification n = new Notification();
        n.id = ++lastNotificationId;
        n.userId = userId;
        n.event = event;
        n.fromUserId = from.id;
        n.text = text;
        n.content = content;
        n.modelTypeId = modelTypeId;
        n.modelId = modelId;
        n.moreLabel = moreLabel;
        n.more = more;
        n.created = now();
        notifications.add(n);
        return n;
    }

    // ---- tasks, answers and tickets

    public Task addTask(User asker, int subjectId, String content, int points, List<Attachment> files) {
        Task t = new Task();
        t.id = ++lastTaskId;
        t.userId = asker.id;
        t.subjectId = subjectId;
        t.gradeId = asker.gradeId;
        t.content = content;
        t.points = points;
        t.created = now();
        for (Attachment a : files) {
            a.id = ++lastAttachmentId;
            attachments.put(a.id, a);
            t.attachments.add(a);
        }
        asker.points -= points;
        tasks.put(t.id, t);
        for (Listener l : listeners) {
            l.taskAdded(t);
        }
        return t;
    }

    public Response addResponse(Task t, User responder, String content) {
        Response r = new Response();
        r.id = ++lastResponseId;
        r.taskId = t.id;
        r.userId = responder.id;
        r.content = content;
        r.created = now();
        t.responses.add(r);
        responder.points += t.points;
        addNotification(t.userId, EVENT_RESPONSE_ADD, responder, "%1$s sorunu cevapladı: %2$s", abstractOf(t.content, 60),
                MODEL_TASK, t.id, "Cevap", plain(content));
        for (Listener l : listeners) {
            l.responseAdded(t, r);
        }
        return r;
    }

    public Ticket addTicket(Task t, User u, long validByRank) {
        Ticket k = new Ticket();
        k.id = ++lastTicketId;
        k.taskId = t.id;
        k.userId = u.id;
        k.validByRank = validByRank;
        tickets.add(k);
        return k;
    }

    /** The tickets still good now; expired ones are dropped. */
    public List<Ticket> liveTickets() {
        long now = now();
        Iterator<Ticket> it = tickets.iterator();
        while (it.hasNext()) {
            if (it.next().validUntil() < now) it.remove();
        }
        return tickets;
    }

    public Ticket liveTicket(int taskId, int userId) {
        for (Ticket k : liveTickets()) {
            if (k.taskId == taskId && k.userId == userId) return k;
        }
        return null;
    }

    public boolean answered(Task t, int userId) {
        for (Response r : t.responses) {
            if (r.userId == userId) return true;
        }
        return false;
    }

    public boolean tooLate(Task t) {
        return !t.responses.isEmpty() && now() - t.responses.get(0).created > FIRST_RESPONSE_WINDOW;
    }

    public boolean isClosed(Task t) {
        return t.responses.size() >= MAX_RESPONSES || tooLate(t);
    }

    public boolean canRespond(Task t, User viewer) {
        return viewer != null && t.userId != viewer.id && !answered(t, viewer.id) && !isClosed(t);
    }

    // ---- JSON shapes the app's models read

    public String avatarUrl(User u) {
        // "-ON.png" marks the default avatar, which the app draws itself instead of fetching
        return base + "/av/" + u.id + "-ON.png";
    }

    private static int rank(int points) {
        int r = 0;
        for (int i = 0; i < RANK_POINTS.length; i++) {
            if (points >= RANK_POINTS[i]) r = i;
        }
        return r;
    }

    /** ModelUser: id, nick, gender, avatar, ranks {color, names}. */
    public JSONObject userJson(User u) {
        int rank = rank(u.points);
        JSONArray names = new JSONArray();
        names.put(RANK_NAMES[rank]);
        return obj("id", u.id, "nick", u.nick, "gender", u.gender, "avatar", avatarUrl(u),
                "ranks", obj("color", RANK_COLORS[rank], "names", names));
    }

    /** ModelUserAuth: a user plus authHash (the comet password) and fb_id. */
    public JSONObject authUserJson(User u) {
        return put(put(userJson(u), "authHash", u.authHash), "fb_id", u.fbId);
    }

    /** users_data: the users behind the ids, as the app merges them before reading lists. */
    public JSONArray usersData(Collection<Integer> ids) {
        JSONArray a = new JSONArray();
        for (Integer id : new LinkedHashSet<Integer>(ids)) {
            if (users.containsKey(id)) a.put(userJson(users.get(id)));
        }
        return a;
    }

    /** Text without markup, spaces collapsed. */
    public static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** The start of the plain text, at most max characters. */
    public static String abstractOf(String html, int max) {
        String p = plain(html);
        return p.length() <= max ? p : p.substring(0, max - 1) + "…";
    }

    /** ModelNotification; the sender goes in as user_id, added to refs for users_data. */
    public JSONObject notificationJson(Notification n, Set<Integer> refs) {
        refs.add(n.fromUserId);
        JSONObject o = obj("id", n.id, "text", n.text, "content", n.content, "event", n.event, "notification_type", 0,
                "status", 0, "user_id", n.fromUserId, "model_id", n.modelId, "model_type_id", n.modelTypeId,
                "created", date(n.created));
        if (n.more != null) {
            put(o, "more", new JSONArray().put(new JSONArray().put(obj("label", n.moreLabel, "content", n.more))));
        }
        return o;
    }

    public JSONObject attachmentJson(Attachment a) {
        return obj("type", a.type, "size", a.data.length,
                "full", base + "/att/" + a.id + "." + a.extension,
                "thumbnail", base + "/att/" + a.id + "_t.jpg");
    }

    private JSONArray attachmentsJson(List<Attachment> list) {
        JSONArray a = new JSONArray();
        for (Attachment x : list) {
            a.put(attachmentJson(x));
        }
        return a;
    }

    /**
     * ModelResponse. With refs the answerer is given as user_id and its id is added to refs (for
     * users_data); without, the answerer is embedded as responder (for comet payloads).
     */
    public JSONObject responseJson(Response r, Set<Integer> refs) {
        JSONObject o = obj("id", r.id, "content", r.content, "created", date(r.created), "task_id", r.taskId,
                "thanks", r.thanks, "attachments", new JSONArray());
        if (refs == null) {
            return put(o, "responder", userJson(users.get(r.userId)));
        }
        refs.add(r.userId);
        return put(o, "user_id", r.userId);
    }

    /** presence_update items: the users on the task with their status, nick and avatar. */
    public JSONArray presenceJson(int taskId) {
        JSONArray a = new JSONArray();
        Map<Integer, String> present = presence.get(taskId);
        if (present != null) {
            for (Map.Entry<Integer, String> e : present.entrySet()) {
                User u = users.get(e.getKey());
                if (u != null) {
                    a.put(obj("id", u.id, "status", e.getValue(), "nick", u.nick, "avatar", avatarUrl(u)));
                }
            }
        }
        return a;
    }

    /**
     * The task element ModelTask reads: {task:{...}, can_response, responses, presence, is_closed}
     * as the viewer sees it. With refs the asker and answerers go in as ids added to refs; without,
     * they are embedded (asker, responder), as comet payloads need.
     */
    public JSONObject taskElement(Task t, User viewer, Set<Integer> refs) {
        int tickets = 0;
        for (Ticket k : liveTickets()) {
            if (k.taskId == t.id) tickets++;
        }
        JSONObject task = obj("id", t.id, "content", t.content, "created", date(t.created),
                "points", obj("ptsForTask", t.points, "ptsForResp", t.points, "ptsForBest", (t.points + 1) / 2),
                "responses", t.responses.size(), "tickets", tickets,
                "subject_id", t.subjectId, "grade_id", t.gradeId, "attachments", attachmentsJson(t.attachments));
        JSONArray responses = new JSONArray();
        for (Response r : t.responses) {
            responses.put(responseJson(r, refs));
        }
        if (refs != null) {
            refs.add(t.userId);
            put(task, "user_id", t.userId);
        } else {
            put(task, "asker", userJson(users.get(t.userId)));
        }
        return obj("task", task, "can_response", obj("result", canRespond(t, viewer)), "responses", responses,
                "presence", presenceJson(t.id), "is_closed", isClosed(t));
    }
}
