// Stand-in for the app's JSON API server: config.index (limits, comet address, suggester root,
// grades and subjects), the placeholder images it hands out (grade and subject icons, default
// avatars, one solid colour each), the regulations page, and the TeX image service, a renderer
// whose plain stand-in answers each formula with a placeholder image as wide as the formula is long.
package stub.api;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static stub.api.Http.obj;

/**
 * Builds the config.index reply from the State limits and lists every grade and subject, each with
 * icon URLs per screen density. Those URLs point back at this server's /icons/ handler, so
 * register must run before the app asks for config. A subject's "solved" count is the total number
 * of responses over its tasks. The icon, avatar and tex handlers answer with solid-colour PNGs
 * made by png: an icon's side comes from its density (ldpi 24 up to xhdpi 64), and a TeX image is
 * 8 pixels per character, kept between 16 and 480 wide. A path that doesn't match or names an
 * unknown id gets a 404, and a TeX request without f= gets a 400.
 */
class StaticHandlers {
    private static final String[] DENSITIES = {"ldpi", "mdpi", "hdpi", "xhdpi"};
    private static final int[] ICON_SIZES = {24, 32, 48, 64};
    private static final Pattern ICON = Pattern.compile("/icons/(grade|subject)-(\\d+)(-white)?-(ldpi|mdpi|hdpi|xhdpi)\\.png");
    private static final Pattern AVATAR = Pattern.compile("/av/(\\d+)-ON\\.png");

    private final ApiServer server;
    private final State state;

    StaticHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("config.index", false, this::config);
        server.path("/icons/", this::icon);
        server.path("/av/", this::avatar);
        server.path("/tex", this::tex);
        server.path(ApiServer.REGULATIONS_PATH, this::regulations);
    }

    private JSONObject config(Http.Req req) {
        JSONObject config = obj(
                "minTaskPoints", State.MIN_TASK_POINTS,
                "maxTaskPoints", State.MAX_TASK_POINTS,
                "maxResponses", State.MAX_RESPONSES,
                "minBodyLength", State.MIN_BODY_LENGTH,
                "maxBodyLength", State.MAX_BODY_LENGTH,
                "androidPagingPerRequest", State.PAGE_SIZE,
                "androidPreloadPrevTasks", State.PRELOAD_PREV,
                "androidPreloadNextTasks", State.PRELOAD_NEXT,
                "mobileAndroidAnalyticsId", "UA-00000000-0",
                "cometServerAddress", "127.0.0.1",
                "cometServerPort", Integer.toString(server.cometPort),
                "androidSuggesterRootUri", server.base + "/api/" + ApiServer.PROTO + "/suggest/",
                "newLoginFacebookEnabled", 1,
                "facebookAppId", "000000000000000",
                "facebookAppPermission", "email,user_birthday,publish_stream");
        JSONArray grades = new JSONArray();
        for (State.Category g : state.grades) {
            grades.put(obj("id", g.id, "name", g.name, "icon", icons("grade", g.id, ""), "icon_white", icons("grade", g.id, "-white")));
        }
        JSONArray subjects = new JSONArray();
        for (State.Category s : state.subjects) {
            int solved = 0;
            for (State.Task t : state.tasks.values()) {
                if (t.subjectId == s.id) solved += t.responses.size();
            }
            subjects.put(obj("id", s.id, "name", s.name, "icon", icons("subject", s.id, ""),
                    "icon_white", icons("subject", s.id, "-white"), "solved", solved));
        }
        return Http.ok(obj("config", config, "grades", grades, "subjects", subjects));
    }

    private JSONObject icons(String kind, int id, String variant) {
        JSONObject o = new JSONObject();
        for (String d : DENSITIES) {
            Http.put(o, d, server.base + "/icons/" + kind + "-" + id + variant + "-" + d + ".png");
        }
        return o;
    }

    private void icon(HttpExchange ex) throws IOException {
        Matcher m = ICON.matcher(ex.getRequestURI().getPath());
        State.Category g = null;
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            g = m.group(1).equals("grade") ? state.grade(id) : state.subject(id);
        }
        if (g == null) {
            Http.send(ex, 404, "text/plain", "no such icon".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int size = ICON_SIZES[java.util.Arrays.asList(DENSITIES).indexOf(m.group(4))];
        // the white variant (for the dark action bar) is the colour mixed 60 % with white
        int c = g.color;
        if (m.group(3) != null) {
            c = mix(c >> 16 & 0xff) << 16 | mix(c >> 8 & 0xff) << 8 | mix(c & 0xff);
        }
        Http.send(ex, 200, "image/png", png(size, size, c));
    }

    private static int mix(int channel) {
        return (channel * 2 + 255 * 3) / 5;
    }

    private void avatar(HttpExchange ex) throws IOException {
        Matcher m = AVATAR.matcher(ex.getRequestURI().getPath());
        State.User u = null;
        if (m.matches()) {
            synchronized (state) {
                u = state.users.get(Integer.parseInt(m.group(1)));
            }
        }
        if (u == null) {
            Http.send(ex, 404, "text/plain", "no such user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Http.send(ex, 200, "image/png", png(64, 64, u.gender == 1 ? 0xE86FA8 : 0x3F9AE8));
    }

    private void tex(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String formula = query != null && query.startsWith("f=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "";
        if (formula.isEmpty()) {
            Http.send(ex, 400, "text/plain", "f= is missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Http.send(ex, 200, "image/png", png(Math.max(16, Math.min(480, 8 * formula.length())), 20, 0x4A4A4A));
    }

    private void regulations(HttpExchange ex) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Kullanım Koşulları</title></head><body>"
                + "<h1>Kullanım Koşulları</h1>"
                + "<p>Bu hizmeti kullanarak sorularınızı ve cevaplarınızı diğer kullanıcılarla paylaşmayı kabul edersiniz.</p>"
                + "<p>Başkalarına saygılı olun, kişisel bilgilerinizi paylaşmayın ve yalnızca kendi çalışmanızı gönderin.</p>"
                + "</body></html>";
        Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
