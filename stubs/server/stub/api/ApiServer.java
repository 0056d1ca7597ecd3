// Stand-in for the app's JSON API server: a JDK HttpServer on 127.0.0.1 that answers the
// bootstrap endpoints document (/api/3/endpoints/<lang>) and routes /api/3/<action>[/<suffix>...]
// to the handlers registered for the action, checking the credentials of those that need them.
// Static files (icons, avatars, attachments, TeX images, the regulations page) have their own paths.
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static stub.api.Http.obj;

public class ApiServer {
    public static final String PROTO = "3";
    /** Every action of the app's RequestsRouter; the endpoints document must name them all. */
    public static final String[] ROUTER_ACTIONS = {
        "config.index", "task.text.add", "task.photos.add", "task.index", "task.view", "response.add", "search.view",
        "user.normal.authorize", "user.normal.register", "user.fb.authorize", "user.fb.register", "user.fb.merge",
        "fb.invitations.invite", "fb.invitations.index", "user.push.delete", "user.push.edit", "user.view", "user.forgot",
        "buddy.invite", "buddy.accept", "buddy.hide", "chat.index", "ticket.answer", "ticket.update", "ticket.expire",
        "notifications.counter.get", "notifications.counter.reset", "static.regulations.view"};
    public static final String REGULATIONS_PATH = "/static/regulations.html";

    /** One API action: the whole JSON body to answer, or an ApiError. */
    public interface Action {
        JSONObject handle(Http.Req req) throws Exception;
    }

    public final int port;
    /** http://127.0.0.1:<port> */
    public final String base;
    public final State state;
    /** The comet stand-in's port, announced by config.index. */
    public final int cometPort;
    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, Boolean> needsCredentials = new HashMap<String, Boolean>();

    private ApiServer(int port) throws IOException {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        this.state = new State(base);
        this.cometPort = Integer.getInteger("comet.port", 8766);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/api/", this::api);
    }

    /** Starts the stand-in with every handler group on 127.0.0.1:port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(port);
        new StaticHandlers(s).register();
        new UserHandlers(s).register();
        new TaskHandlers(s).register();
        new SocialHandlers(s).register();
        new SearchHandlers(s).register();
        new ChatHandlers(s).register();
        new FacebookHandlers(s).register();
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an action; with credentials it answers generic 1020 unless nick, installation_uuid and auth_token match. */
    public void action(String name, boolean credentials, Action a) {
        actions.put(name, a);
        needsCredentials.put(name, credentials);
    }

    /** Serves a path prefix with a plain handler (GET resources). */
    public void path(String prefix, HttpHandler h) {
        http.createContext(prefix, h);
    }

    public String actionUrl(String action) {
        return "static.regulations.view".equals(action) ? base + REGULATIONS_PATH : base + "/api/" + PROTO + "/" + action;
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            // /api/<proto>/<action>[/<suffix>...]
            List<String> parts = new ArrayList<String>(Arrays.asList(ex.getRequestURI().getPath().split("/")));
            parts.subList(0, Math.min(2, parts.size())).clear();
            JSONObject answer;
            if (parts.size() < 2) {
                answer = ApiError.generic(1600).toJson();
            } else if (!PROTO.equals(parts.get(0))) {
                answer = ApiError.generic(1030).toJson();
            } else if ("endpoints".equals(parts.get(1))) {
                answer = endpoints();
            } else {
                Http.Req req = Http.read(ex, parts.get(1), parts.subList(2, parts.size()));
                answer = dispatch(req);
            }
            Http.sendJson(ex, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.sendJson(ex, ApiError.generic(1500).toJson());
        }
    }

    private JSONObject dispatch(Http.Req req) {
        Action a = actions.get(req.action);
        if (a == null) {
            return ApiError.generic(1031).toJson();
        }
        synchronized (state) {
            try {
                if (needsCredentials.get(req.action)) {
                    req.user = state.authenticate(req.param("nick"), req.param("installation_uuid"), req.param("auth_token"));
                    if (req.user == null) {
                        throw ApiError.generic(1020);
                    }
                }
                return a.handle(req);
            } catch (ApiError e) {
                return e.toJson();
            } catch (Exception e) {
                e.printStackTrace();
                return ApiError.generic(1500).toJson();
            }
        }
    }

    /** data.actions.<action>.url for every router action, all on this stand-in. */
    private JSONObject endpoints() {
        JSONObject list = new JSONObject();
        for (String action : ROUTER_ACTIONS) {
            Http.put(list, action, obj("url", actionUrl(action)));
        }
        return Http.ok(obj("actions", list));
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(Integer.getInteger("stub.port", 8765));
        System.out.println("API stand-in on " + s.base + ", endpoints " + s.base + "/api/" + PROTO + "/endpoints/tr");
    }
}
