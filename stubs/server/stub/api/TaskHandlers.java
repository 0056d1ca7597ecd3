// Stand-in for the app's JSON API server: tasks and answers. task.index (the stream, by subject and
// grade, in pages), task.view (a task with its neighbours for the swiping pager), task.text.add and
// task.photos.add (multipart upload; the photos are kept and served back with thumbnails),
// ticket.answer / ticket.update / ticket.expire (the answer reservation) and response.add.
package stub.api;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static stub.api.Http.obj;
import static stub.api.Http.put;

/**
 * Handles the task actions on the shared State, and each failure is thrown as an ApiError carrying
 * an exception type and a code. index and view filter the tasks by subject and grade. index lists
 * them newest first in pages keyed by last_id. view places the tasks around the asked id at signed
 * indexes. Both gather the ids of the users they mention into refs, so usersData returns only
 * those users. The order the client must follow is ticket.answer, then ticket.update while the
 * user stays active, then response.add. ticket.answer reuses a live ticket or makes one within the
 * per-user and per-task limits, and response.add needs that live ticket and removes it before
 * storing the answer.
 */
class TaskHandlers {
    /** exception_types: task.view, response.add, its validation, tickets, task add, its validation */
    private static final int TASK_VIEW = 40, RESPONSE_ADD = 70, RESPONSE_VALIDATION = 71, TICKETS = 90,
            TASK_ADD = 160, TASK_VALIDATION = 161;
    private static final int THUMBNAIL_SIDE = 160;
    private static final Pattern ATTACHMENT = Pattern.compile("/att/(\\d+)(_t\\.jpg|\\.\\w+)");

    private final ApiServer server;
    private final State state;

    TaskHandlers(ApiServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.action("task.index", true, this::index);
        server.action("task.view", true, this::view);
        server.action("task.text.add", true, r -> add(r, Collections.<State.Attachment>emptyList()));
        server.action("task.photos.add", true, this::addWithPhotos);
        server.action("ticket.answer", true, this::ticketAnswer);
        server.action("ticket.update", true, this::ticketUpdate);
        server.action("ticket.expire", true, this::ticketExpire);
        server.action("response.add", true, this::respond);
        server.path("/att/", this::attachment);
    }

    /** A subject or grade filter; absent or -1 means all. */
    private static Integer filter(Http.Req r, String name) throws ApiError {
        Integer v = r.intParam(name);
        return v == null || v < 0 ? null : v;
    }

    private static boolean matches(State.Task t, Integer subject, Integer grade) {
        return (subject == null || t.subjectId == subject) && (grade == null || t.gradeId == grade);
    }

    private JSONObject index(Http.Req r) throws ApiError {
        Integer subject = filter(r, "subject_id");
        Integer grade = filter(r, "grade_id");
        List<State.Task> newestFirst = new ArrayList<State.Task>();
        StringBuilder ids = new StringBuilder();
        for (State.Task t : state.tasks.descendingMap().values()) {
            if (matches(t, subject, grade)) {
                newestFirst.add(t);
                ids.append(t.id).append(',');
            }
        }
        Set<Integer> refs = new LinkedHashSet<Integer>();
        JSONObject tasks = Http.page(newestFirst, t -> t.id, t -> state.taskElement(t, r.user, refs),
                r.intParam("last_id"), State.PAGE_SIZE);
        return obj("success", true, "users_data", state.usersData(refs),
                "data", obj("tasks", tasks, "data_hash", Http.md5(ids.toString())));
    }

    /**
     * Index 0 is the task asked for, negative indexes the tasks with lower ids ("prev", -1 the
     * closest) and positive ones those with higher ids ("next"), all within the filter.
     */
    private JSONObject view(Http.Req r) throws ApiError {
        int id = r.suffixInt(0);
        String mode = r.param("mode") == null ? "single" : r.param("mode");
        Integer limit = r.intParam("limit");
        int count = limit == null || limit < 1 ? 1 : limit;
        Integer subject = filter(r, "subject_id");
        Integer grade = filter(r, "grade_id");
        List<State.Task> lower = new ArrayList<State.Task>();
        for (State.Task t : state.tasks.headMap(id, false).descendingMap().values()) {
            if (matches(t, subject, grade)) lower.add(t);
        }
        List<State.Task> higher = new ArrayList<State.Task>();
        for (State.Task t : state.tasks.tailMap(id, false).values()) {
            if (matches(t, subject, grade)) higher.add(t);
        }
        Set<Integer> refs = new LinkedHashSet<Integer>();
        JSONArray data = new JSONArray();
        if (mode.equals("single") || mode.equals("both")) {
            State.Task t = state.tasks.get(id);
            if (t == null) {
                throw new ApiError(TASK_VIEW, 10);
            }
            data.put(put(state.taskElement(t, r.user, refs), "index", 0));
            if (mode.equals("both")) {
                addIndexed(data, lower, State.PRELOAD_PREV, -1, r.user, refs);
                addIndexed(data, higher, State.PRELOAD_NEXT, 1, r.user, refs);
            }
        } else if (mode.equals("prev")) {
            if (lower.isEmpty()) {
                throw new ApiError(TASK_VIEW, 20);
            }
            addIndexed(data, lower, count, -1, r.user, refs);
        } else if (mode.equals("next")) {
            if (higher.isEmpty()) {
                throw new ApiError(TASK_VIEW, 30);
            }
            addIndexed(data, higher, count, 1, r.user, refs);
        } else {
            throw ApiError.generic(1600);
        }
        return obj("success", true, "users_data", state.usersData(refs), "data", data);
    }

    private void addIndexed(JSONArray data, List<State.Task> tasks, int count, int sign, State.User viewer, Set<Integer> refs) {
        for (int i = 0; i < count && i < tasks.size(); i++) {
            data.put(put(state.taskElement(tasks.get(i), viewer, refs), "index", sign * (i + 1)));
        }
    }

    private JSONObject addWithPhotos(Http.Req r) throws ApiError, IOException {
        List<State.Attachment> files = new ArrayList<State.Attachment>();
        for (Map.Entry<String, Http.Upload> e : r.files.entrySet()) {
            if (!e.getKey().startsWith("uploadedfile")) {
                continue;
            }
            if (e.getValue().data.length == 0) {
                throw new ApiError(TASK_ADD, 500);
            }
            files.add(attachment(e.getValue()));
        }
        return add(r, files);
    }

    private JSONObject add(Http.Req r, List<State.Attachment> files) throws ApiError {
        JSONObject errors = new JSONObject();
        Integer subjectId = number(r.param("subject_id"));
        Integer points = number(r.param("points"));
        String content = r.param("content") == null ? "" : r.param("content");
        if (subjectId == null || state.subject(subjectId) == null) {
            put(errors, "subject_id", "Bir ders seçin");
        }
        if (points == null || points < State.MIN_TASK_POINTS || points > State.MAX_TASK_POINTS) {
            put(errors, "points", "Puan " + State.MIN_TASK_POINTS + " ile " + State.MAX_TASK_POINTS + " arasında olmalı");
        } else if (points > r.user.points) {
            put(errors, "points", "Yeterli puanınız yok");
        }
        int length = content.trim().length();
        if (length < State.MIN_BODY_LENGTH) {
            put(errors, "content", "Soru çok kısa");
        } else if (length > State.MAX_BODY_LENGTH) {
            put(errors, "content", "Soru çok uzun");
        }
        if (errors.length() > 0) {
            throw new ApiError(TASK_VALIDATION, 10, errors);
        }
        State.Task t = state.addTask(r.user, subjectId, content, points, files);
        return Http.ok(obj("url", server.actionUrl("task.view") + "/" + t.id, "task_id", t.id));
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A stored upload: its type is read from the bytes where they are an image, and images get a thumbnail. */
    private static State.Attachment attachment(Http.Upload u) throws IOException {
        State.Attachment a = new State.Attachment();
        a.data = u.data;
        byte[] d = u.data;
        if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) {
            a.type = "image/jpeg";
        } else if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            a.type = "image/png";
        } else if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            a.type = "image/gif";
        } else if (u.type != null && !u.type.isEmpty()) {
            a.type = u.type;
        } else {
            String guessed = URLConnection.guessContentTypeFromName(u.filename);
            a.type = guessed == null ? "application/octet-stream" : guessed;
        }
        int dot = u.filename == null ? -1 : u.filename.lastIndexOf('.');
        String extension = dot < 0 ? "" : u.filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        a.extension = extension.matches("[a-z0-9]{1,5}") ? extension : "bin";
        BufferedImage img = null;
        try {
            img = a.type.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(d)) : null;
        } catch (IOException e) {
            // not readable as an image: served without a thumbnail of its own
        }
        if (img != null) {
            double scale = Math.min(1.0, (double) THUMBNAIL_SIDE / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * scale));
            int h = Math.max(1, (int) (img.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    thumb.setRGB(x, y, img.getRGB(x * img.getWidth() / w, y * img.getHeight() / h));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "jpg", out);
            a.thumbnail = out.toByteArray();
        }
        return a;
    }

    private void attachment(HttpExchange ex) throws IOException {
        Matcher m = ATTACHMENT.matcher(ex.getRequestURI().getPath());
        State.Attachment a = null;
        if (m.matches()) {
            synchronized (state) {
                a = state.attachments.get(Integer.parseInt(m.group(1)));
            }
        }
        if (a == null) {
            Http.send(ex, 404, "text/plain", "no such attachment".getBytes(StandardCharsets.UTF_8));
        } else if (m.group(2).startsWith("_t") && a.thumbnail != null) {
            Http.send(ex, 200, "image/jpeg", a.thumbnail);
        } else {
            Http.send(ex, 200, a.type, a.data);
        }
    }

    // ---- tickets: ticket_valid seconds of allowed inactivity, valid_by_rank the hard limit

    private State.Task ticketTask(Http.Req r) throws ApiError {
        State.Task t = state.tasks.get(r.suffixInt(0));
        if (t == null) {
            throw new ApiError(TICKETS, 40);
        }
        return t;
    }

    private static JSONObject ticketJson(State.Ticket k) {
        return Http.ok(obj("task_id", k.taskId, "ticket_id", k.id, "time", State.now(), "valid_by_rank", k.validByRank,
                "valid_by_ajax", k.validByAjax, "ticket_valid", State.TICKET_VALID));
    }

    private JSONObject ticketAnswer(Http.Req r) throws ApiError {
        State.Task t = ticketTask(r);
        State.User u = r.user;
        if (t.userId == u.id) {
            throw new ApiError(TICKETS, 500);
        }
        if (state.answered(t, u.id)) {
            throw new ApiError(TICKETS, 10);
        }
        if (t.responses.size() >= State.MAX_RESPONSES) {
            throw new ApiError(TICKETS, 50);
        }
        if (state.tooLate(t)) {
            throw new ApiError(TICKETS, 60);
        }
        State.Ticket k = state.liveTicket(t.id, u.id);
        if (k == null) {
            int mine = 0;
            int onTask = 0;
            for (State.Ticket x : state.liveTickets()) {
                if (x.userId == u.id) mine++;
                if (x.taskId == t.id) onTask++;
            }
            if (mine >= State.USER_TICKETS) {
                throw new ApiError(TICKETS, 20);
            }
            // every open answer slot takes one ticket at most
            if (onTask + t.responses.size() >= State.MAX_RESPONSES) {
                throw new ApiError(TICKETS, 30);
            }
            k = state.addTicket(t, u, State.now() + State.TICKET_RANK_VALID);
        }
        return ticketJson(k);
    }

    /** ticket.update/<task>/<seconds inactive>: good for the inactivity left, within valid_by_rank. */
    private JSONObject ticketUpdate(Http.Req r) throws ApiError {
        State.Task t = ticketTask(r);
        int inactive = Math.max(0, r.suffixInt(1));
        State.Ticket k = state.liveTicket(t.id, r.user.id);
        if (k == null) {
            throw new ApiError(TICKETS, 500);
        }
        k.validByAjax = Math.min(k.validByRank, State.now() + Math.max(0, State.TICKET_VALID - inactive));
        return ticketJson(k);
    }

    private JSONObject ticketExpire(Http.Req r) throws ApiError {
        State.Task t = ticketTask(r);
        State.Ticket k = state.liveTicket(t.id, r.user.id);
        if (k != null) {
            state.tickets.remove(k);
        }
        return Http.ok(null);
    }

    private JSONObject respond(Http.Req r) throws ApiError {
        State.Task t = state.tasks.get(r.suffixInt(0));
        State.User u = r.user;
        if (t == null) {
            throw new ApiError(RESPONSE_ADD, 20);
        }
        if (state.answered(t, u.id)) {
            throw new ApiError(RESPONSE_ADD, 30);
        }
        State.Ticket k = state.liveTicket(t.id, u.id);
        if (k == null) {
            throw new ApiError(RESPONSE_ADD, 10);
        }
        String content = r.param("content") == null ? "" : r.param("content");
        int length = content.replaceAll("<br\\s*/?>", "\n").trim().length();
        if (length < State.MIN_RESPONSE_LENGTH) {
            throw new ApiError(RESPONSE_VALIDATION, 40, obj("content", "Cevap çok kısa"));
        }
        if (length > State.MAX_BODY_LENGTH) {
            throw new ApiError(RESPONSE_VALIDATION, 40, obj("content", "Cevap çok uzun"));
        }
        if (t.responses.size() >= State.MAX_RESPONSES) {
            throw new ApiError(RESPONSE_ADD, 501);
        }
        state.tickets.remove(k);
        state.addResponse(t, u, content);
        return Http.ok(obj("message", "Cevabınız eklendi", "diff", t.points));
    }
}
