// Stand-in for the app's JSON API server: reading requests (query, form and multipart/form-data
// bodies) and writing JSON answers, plus the list paging the app's PaginableListView reads.
package stub.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Http {
    private Http() {
    }

    /** A file part of a multipart request. */
    public static final class Upload {
        public final String filename;
        public final String type;
        public final byte[] data;

        Upload(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    /** One API call: /api/<proto>/<action>[/<suffix>...] with its fields, files and signed-in user. */
    public static final class Req {
        public final HttpExchange exchange;
        public final String action;
        public final List<String> suffix;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
        /** The user the credentials name; set for actions that need them. */
        public State.User user;

        Req(HttpExchange exchange, String action, List<String> suffix) {
            this.exchange = exchange;
            this.action = action;
            this.suffix = suffix;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** null when the field is absent or empty; generic 1600 (malformed request) when it is not a number. */
        public Integer intParam(String name) throws ApiError {
            return toInt(params.get(name));
        }

        /** The i-th path segment after the action as a number: generic 1400 when missing, 1600 when malformed. */
        public int suffixInt(int i) throws ApiError {
            Integer v = suffix.size() > i ? toInt(suffix.get(i)) : null;
            if (v == null) {
                throw ApiError.generic(1400);
            }
            return v;
        }

        private static Integer toInt(String s) throws ApiError {
            if (s == null || s.trim().isEmpty()) {
                return null;
            }
            try {
                return Integer.valueOf(s.trim());
            } catch (NumberFormatException e) {
                throw ApiError.generic(1600);
            }
        }
    }

    static Req read(HttpExchange ex, String action, List<String> suffix) throws IOException {
        Req r = new Req(ex, action, suffix);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, r.params);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, attr(type, "boundary"), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            // the line end after the delimiter and the one before the next belong to the delimiters
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--;
            readPart(body, start, end, r);
            pos = next;
        }
    }

    private static void readPart(byte[] b, int start, int end, Req r) {
        int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart = headersEnd + 4;
        if (headersEnd < 0 || headersEnd > end) {
            headersEnd = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = headersEnd + 2;
            if (headersEnd < 0 || headersEnd > end) {
                return;
            }
        }
        String name = null, filename = null, type = null;
        for (String line : new String(b, start, headersEnd - start, StandardCharsets.UTF_8).split("\r?\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = attr(line, "name");
                filename = attr(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = Arrays.copyOfRange(b, Math.min(dataStart, end), end);
        if (filename == null) {
            r.params.put(name, new String(data, StandardCharsets.UTF_8));
        } else {
            r.files.put(name, new Upload(filename, type, data));
        }
    }

    /** A header attribute such as boundary=..., name="..." or filename="...". */
    private static String attr(String header, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE).matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Writes the object with every non-ASCII character as a \\uXXXX escape (they occur only inside
     * strings), so the body reads the same whatever charset the client decodes it with.
     */
    public static void sendJson(HttpExchange ex, JSONObject o) throws IOException {
        String s = o.toString();
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** A JSON object from name/value pairs; a null value is written as JSON null. */
    public static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** Sets one value (null as JSON null) and returns the object. */
    public static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** {"success":true[,"data":data]} */
    public static JSONObject ok(Object data) {
        return data == null ? obj("success", true) : obj("success", true, "data", data);
    }

    /**
     * One page of a newest-first list as the app's list views read it, {"items":[...],"last_id":n}:
     * the items after the cursor (ids below lastId; all when it is null), at most size of them.
     * last_id is the last item's id while more follow and 0 at the end.
     */
    public static <T> JSONObject page(List<T> newestFirst, ToIntFunction<T> id, Function<T, Object> toJson,
            Integer lastId, int size) {
        JSONArray items = new JSONArray();
        int last = 0;
        boolean more = false;
        for (T item : newestFirst) {
            if (lastId != null && id.applyAsInt(item) >= lastId) {
                continue;
            }
            if (items.length() == size) {
                more = true;
                break;
            }
            items.put(toJson.apply(item));
            last = id.applyAsInt(item);
        }
        return obj("items", items, "last_id", more ? last : 0);
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
