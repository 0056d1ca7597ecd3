/*
 * Collects the body as a list of parts, each a ready-encoded header plus, for a file, a path and a
 * length. send works out the exact body length, opens an HttpURLConnection in fixed-length
 * streaming mode and writes every header, each file read in 8 KiB chunks, and the closing
 * boundary. Callers add fields and files and may change the method, all before send. Afterwards
 * the getters return the response code, message, headers and body that send stored. Parts are
 * never cleared, so a second send writes the same body again.
 */
package com.selrotix.helpers.async;

import com.selrotix.helpers.async.cb.IUploadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends fields and files as one multipart/form-data request, streaming the files and reporting
 * the bytes written to the callback: setMax with the body length first, then onChange with the
 * running total.
 */
public class HttpMultipartClient {

    /**
     * The same boundary opens every part and closes the body, and it is also sent in the
     * Content-Type header so the receiver can split the parts.
     */
    private static final String BOUNDARY = "----SelrotixMultipartBoundary7MA4YWxkTrZu0gW";
    /**
     * Multipart framing needs CRLF line ends whatever the platform.
     */
    private static final String CRLF = "\r\n";
    /**
     * This is the chunk size for both file upload and response reading, and each uploaded chunk
     * triggers one onChange.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Headers are measured in UTF-8 bytes, so the length counted in send matches what is written.
     * A non-ASCII character such as "ş" in a name counts 2 bytes.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * One name/value pair, e.g. a response header.
     */
    public static class Parameter {
        private String name;
        private String value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * "name: value"; the status line has no name and gives its value alone.
         */
        @Override
        public String toString() {
            return name == null ? value : name + ": " + value;
        }
    }

    private String url;
    private int port;
    private IUploadCallback cb;
    private String requestMethod = "POST";

    /**
     * One body part: its header (with the value, for a field) and, for a file, the file's path and
     * length.
     */
    private static class Part {
        /**
         * It is already encoded, so head.length is the exact count that enters the body total.
         */
        byte[] head;
        /**
         * This is null for a field part, and send uses that to decide whether to stream a file and
         * add its trailing CRLF.
         */
        String filePath;
        /**
         * The caller supplies this length and it enters the declared body length, so it must equal
         * the bytes the file yields: a fixed-length stream does not accept a different count.
         */
        long fileLength;

        Part(String head, String filePath, long fileLength) {
            this.head = head.getBytes(UTF_8);
            this.filePath = filePath;
            this.fileLength = fileLength;
        }
    }

    private List<Part> parts = new ArrayList<Part>();

    /**
     * send fills these fields. Until a send gets that far they keep their defaults: 0, null, an
     * empty list and null.
     */
    private int responseCode;
    private String responseMessage;
    private List<Parameter> responseHeaders = new ArrayList<Parameter>();
    private String responseBody;

    /**
     * The port is used when the URL names none.
     */
    public HttpMultipartClient(String url, int port, IUploadCallback cb) {
        this.url = url;
        this.port = port;
        this.cb = cb;
    }

    public void addField(String name, String value) {
        // The part is dashes, boundary, disposition header, blank line, value and CRLF. With
        // boundary B, name "a" and value "1" it is "--B\r\nContent-Disposition: form-data;
        // name=\"a\"\r\n\r\n1\r\n".
        String part = "--" + BOUNDARY + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF;
        parts.add(new Part(part, null, 0));
    }

    public void addFile(String fieldName, String filePath, long length) {
        // Only the file's last path segment goes into filename. The contents are not read here:
        // send opens the file at path when it writes the body.
        String part = "--" + BOUNDARY + CRLF
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + new File(filePath).getName() + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF;
        parts.add(new Part(part, filePath, length));
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void send() throws IOException {
        URL target = new URL(url);
        if (target.getPort() == -1) {
            target = new URL(target.getProtocol(), target.getHost(), port, target.getFile());
        }

        // The total is the closing line plus every head, plus each file's length and its trailing
        // CRLF. One 60-byte field head and one 120-byte file head with a 1000-byte file give 60 +
        // 120 + 1000 + 2 + closing.length.
        byte[] closing = ("--" + BOUNDARY + "--" + CRLF).getBytes(UTF_8);
        byte[] fileEnd = CRLF.getBytes(UTF_8);
        long total = closing.length;
        for (Part part : parts) {
            total += part.head.length;
            if (part.filePath != null) {
                total += part.fileLength + fileEnd.length;
            }
        }

        // The outer try makes disconnect run on every path, including a failed write or read.
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Fixed-length mode streams the body without buffering it. The bytes written below
            // must add up to exactly the declared total.
            conn.setFixedLengthStreamingMode((int) total);

            // setMax and onChange count the same bytes, so once the closing line is written the
            // last onChange equals the value given to setMax.
            cb.setMax((int) total);
            int sent = 0;
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            for (Part part : parts) {
                out.write(part.head);
                sent += part.head.length;
                // Progress is reported after each head and each file chunk. The CRLF after a file
                // is counted here but shows up only in the next report.
                cb.onChange(sent);

                if (part.filePath != null) {
                    InputStream in = new FileInputStream(part.filePath);
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            sent += read;
                            cb.onChange(sent);
                        }
                    } finally {
                        // Closing the file in finally keeps it from staying open when a write to
                        // the connection throws.
                        in.close();
                    }
                    out.write(fileEnd);
                    sent += fileEnd.length;
                }
            }
            out.write(closing);
            sent += closing.length;
            // Closing the output stream completes the request, and only then is the response read.
            out.close();
            cb.onChange(sent);

            // If this throws, send ends with the exception and the message, headers and body from
            // any earlier send stay as they were.
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            // Clearing the list keeps the headers of an earlier send from piling up. Each value of
            // a multi-valued header becomes its own Parameter.
            responseHeaders.clear();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                for (String value : header.getValue()) {
                    responseHeaders.add(new Parameter(header.getKey(), value));
                }
            }

            // Error responses carry their body on the error stream.
            InputStream in = conn.getErrorStream();
            if (in == null) {
                in = conn.getInputStream();
            }
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The whole body is decoded as UTF-8, whatever charset the response declares.
                responseBody = body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public List<Parameter> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
