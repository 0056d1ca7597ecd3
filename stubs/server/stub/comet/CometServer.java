// Stand-in for the app's socket.io "comet" server: hands on to netty-socketio and shares users,
// buddies and presence with the API stand-in's State. A session is signed in by auth (uid and the
// user's authHash); then it gets private messages and typing (private.*), the online buddies and
// their changes (rooster.*), and the pubsub news of its subscriptions: new tasks (task_new_ext),
// new answers (response_new_ext) and who is on a task (presence_update).
package stub.comet;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.api.ApiServer;
import stub.api.State;

import static stub.api.Http.obj;
import static stub.api.Http.put;

public class CometServer {
    /** One signed-in socket.io connection: its user and, per pubsub key, the channel ids it asked for. */
    private static class Session {
        final State.User user;
        final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();

        Session(State.User user) {
            this.user = user;
        }
    }

    private final State state;
    private final SocketIOServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Signed-in connections, guarded by the state's lock. */
    private final Map<SocketIOClient, Session> sessions = new LinkedHashMap<SocketIOClient, Session>();
    private int lastRid = 0;

    private CometServer(State state, int port) {
        this.state = state;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("auth", JsonNode.class, (c, d, ack) -> auth(c, d));
        server.addEventListener("private.send", JsonNode.class, (c, d, ack) -> privateSend(c, d));
        server.addEventListener("rooster.get", JsonNode.class, (c, d, ack) -> roosterGet(c, d));
        server.addEventListener("pubsub.subscribe", JsonNode.class, (c, d, ack) -> subscribe(c, d, false));
        server.addEventListener("pubsub.resubscribe", JsonNode.class, (c, d, ack) -> subscribe(c, d, true));
        server.addEventListener("presence.reappear", JsonNode.class, (c, d, ack) -> presence(c, d, true));
        server.addEventListener("presence.disappear", JsonNode.class, (c, d, ack) -> presence(c, d, false));
        server.addDisconnectListener(this::disconnected);
        state.listeners.add(new State.Listener() {
            @Override
            public void taskAdded(State.Task t) {
                publish("notify.subject." + t.subjectId + "." + t.gradeId, "task_new_ext",
                        s -> state.taskElement(t, s.user, null));
            }

            @Override
            public void responseAdded(State.Task t, State.Response r) {
                publish("notify.task." + t.id, "response_new_ext", s -> obj("response", state.responseJson(r, null)));
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1:port, sharing the API stand-in's state. */
    public static CometServer start(State state, int port) {
        CometServer s = new CometServer(state, port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop();
    }

    private void send(SocketIOClient c, String event, Object json) {
        try {
            c.sendEvent(event, mapper.readTree(json.toString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<SocketIOClient> clientsOf(int userId) {
        List<SocketIOClient> list = new ArrayList<SocketIOClient>();
        for (Map.Entry<SocketIOClient, Session> e : sessions.entrySet()) {
            if (e.getValue().user.id == userId) list.add(e.getKey());
        }
        return list;
    }

    private Set<Integer> buddiesOf(int userId) {
        Set<Integer> b = state.buddies.get(userId);
        return b == null ? new HashSet<Integer>() : b;
    }

    /** A rooster user: the user with status connected or disconnected. */
    private JSONObject rosterUser(State.User u) {
        return put(state.userJson(u), "status", state.online.contains(u.id) ? "connected" : "disconnected");
    }

    private void tellBuddies(State.User u, String status) {
        for (int buddy : buddiesOf(u.id)) {
            for (SocketIOClient c : clientsOf(buddy)) {
                send(c, "rooster.update", obj("id", u.id, "status", status));
            }
        }
    }

    private void auth(SocketIOClient c, JsonNode d) {
        synchronized (state) {
            State.User u = state.users.get(d.path("uid").asInt());
            if (u == null || !u.authHash.equals(d.path("auth_hash").asText())) {
                send(c, "auth", obj("result", "unauthorized", "version", "2.0"));
                return;
            }
            boolean first = !state.online.contains(u.id);
            sessions.put(c, new Session(u));
            state.online.add(u.id);
            send(c, "auth", obj("result", "authorized", "version", "2.0"));
            JSONArray online = new JSONArray();
            for (int buddy : buddiesOf(u.id)) {
                if (state.online.contains(buddy)) online.put(rosterUser(state.users.get(buddy)));
            }
            send(c, "rooster.online", online);
            if (first) {
                tellBuddies(u, "connected");
            }
        }
    }

    private void disconnected(SocketIOClient c) {
        synchronized (state) {
            Session s = sessions.remove(c);
            if (s == null || !clientsOf(s.user.id).isEmpty()) {
                return;
            }
            state.online.remove(s.user.id);
            tellBuddies(s.user, "disconnected");
            for (Map.Entry<Integer, Map<Integer, String>> e : state.presence.entrySet()) {
                if (e.getValue().remove(s.user.id) != null) {
                    publishPresence(e.getKey());
                }
            }
        }
    }

    private void privateSend(SocketIOClient c, JsonNode d) {
        synchronized (state) {
            Session s = sessions.get(c);
            if (s == null) return;
            int to = d.path("to").asInt();
            String type = d.path("type").asText();
            if ("new_message".equals(type)) {
                JSONObject m = obj("from", s.user.id, "to", to, "type", type, "body", d.path("body").asText(),
                        "hash_id", d.path("hash_id").asText(), "rid", ++lastRid);
                for (SocketIOClient r : clientsOf(to)) {
                    send(r, "private.receive", m);
                }
                for (SocketIOClient r : clientsOf(s.user.id)) {
                    send(r, "private.receipt", m);
                }
            } else if ("typing".equals(type)) {
                JSONObject m = obj("from", s.user.id, "to", to, "type", type, "status", d.path("status").asText());
                for (SocketIOClient r : clientsOf(to)) {
                    send(r, "private.receive", m);
                }
            }
        }
    }

    private void roosterGet(SocketIOClient c, JsonNode d) {
        synchronized (state) {
            if (!sessions.containsKey(c)) return;
            JSONArray users = new JSONArray();
            for (JsonNode id : d.path("id")) {
                State.User u = state.users.get(id.asInt());
                if (u != null) users.put(rosterUser(u));
            }
            send(c, "rooster.users", users);
        }
    }

    /**
     * Keys are "type.group" (notify.task, presence.task, counter.task: task ids; notify.subject:
     * {subjects, grades}, every pair). A resubscription replaces only the keys it names.
     */
    private void subscribe(SocketIOClient c, JsonNode d, boolean replace) {
        synchronized (state) {
            Session s = sessions.get(c);
            if (s == null) return;
            Iterator<Map.Entry<String, JsonNode>> it = d.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                Set<String> ids = new HashSet<String>();
                if (e.getValue().isArray()) {
                    for (JsonNode id : e.getValue()) {
                        ids.add(id.asText());
                    }
                } else {
                    for (JsonNode subject : e.getValue().path("subjects")) {
                        for (JsonNode grade : e.getValue().path("grades")) {
                            ids.add(subject.asText() + "." + grade.asText());
                        }
                    }
                }
                if (replace || !s.subscriptions.containsKey(e.getKey())) {
                    s.subscriptions.put(e.getKey(), ids);
                } else {
                    s.subscriptions.get(e.getKey()).addAll(ids);
                }
            }
        }
    }

    /** presence.reappear {task:{id,status}} puts the user on the task, presence.disappear takes them off. */
    private void presence(SocketIOClient c, JsonNode d, boolean appear) {
        synchronized (state) {
            Session s = sessions.get(c);
            if (s == null) return;
            int taskId = d.path("task").path("id").asInt();
            Map<Integer, String> present = state.presence.get(taskId);
            if (present == null) {
                present = new LinkedHashMap<Integer, String>();
                state.presence.put(taskId, present);
            }
            if (appear) {
                present.put(s.user.id, d.path("task").path("status").asText());
            } else {
                present.remove(s.user.id);
            }
            publishPresence(taskId);
        }
    }

    private void publishPresence(int taskId) {
        publish("presence.task." + taskId, "presence_update", s -> state.presenceJson(taskId));
    }

    /**
     * pubsub.news to every session subscribed to the channel. A session that never subscribed to
     * the channel's key gets all of its news: the app sends its first subscription late, and
     * picks its channels itself.
     */
    private void publish(String channel, String event, Function<Session, Object> payload) {
        synchronized (state) {
            int dot = channel.indexOf('.', channel.indexOf('.') + 1);
            String key = channel.substring(0, dot);
            String id = channel.substring(dot + 1);
            for (Map.Entry<SocketIOClient, Session> e : sessions.entrySet()) {
                Set<String> ids = e.getValue().subscriptions.get(key);
                if (ids == null || ids.contains(id)) {
                    send(e.getKey(), "pubsub.news",
                            obj("channel", channel, "event", event, "payload", payload.apply(e.getValue())));
                }
            }
        }
    }

    /** Starts the API stand-in on -Dstub.port and this one on -Dcomet.port, sharing one state. */
    public static void main(String[] args) throws IOException {
        ApiServer api = ApiServer.start(Integer.getInteger("stub.port", 8765));
        start(api.state, api.cometPort);
        System.out.println("API stand-in on " + api.base + ", comet stand-in on 127.0.0.1:" + api.cometPort);
    }
}
