/*
 * Stand-in for the cloud service (see CloudServer): one request to it and its reply.
 */
package stub.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bodies come as the client sends them, gzipped or not (TaskAdapter always gzips, BaseNetWorker
 * when asked): body() is the plain bytes either way. A gzip reply goes raw, without a
 * Content-Encoding header: the client unzips it itself, and Android's HttpURLConnection would
 * unzip it first on seeing the header.
 */
public final class Call {

    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final HttpExchange exchange;
    private final Map<String, String> params = new HashMap<>();
    private final byte[] body;
    private final boolean gzipped;
    String user;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        gzipped = raw.length > 1 && raw[0] == (byte) 0x1f && raw[1] == (byte) 0x8b;
        body = gzipped ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw;
    }

    /** The user the lpsust token names; null on an endpoint that takes none and got none. */
    public String user() {
        return user;
    }

    /** A query parameter, decoded; null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The request body, unzipped when it came gzipped. */
    public byte[] body() {
        return body;
    }

    public boolean gzipped() {
        return gzipped;
    }

    /**
     * The parts of a multipart/form-data body by name; null when the request names no boundary or
     * a part comes cut short.
     */
    public Map<String, byte[]> parts() {
        String type = header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];  // the first delimiter, like the others, after a line end
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int part = indexOf(data, delimiter, 0);
        while (part >= 0 && part + delimiter.length < data.length && data[part + delimiter.length] != '-') {
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part + delimiter.length);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            Matcher name = PART_NAME.matcher(new String(data, part, headersEnd - part, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            part = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject json() throws JSONException {
        return new JSONObject(text());
    }

    /** An answer of the app's protocols that reports success (result 0), for the endpoint to add to. */
    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0);
    }

    /** 200 with json (a JSONObject or JSONArray) as plain text. */
    public void json(Object json) throws IOException {
        reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    /** 200 with json gzipped, raw. */
    public void gzipJson(Object json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        reply(200, out.toByteArray(), "application/octet-stream");
    }

    /** 200 with data as is. */
    public void bytes(byte[] data) throws IOException {
        reply(200, data, "application/octet-stream");
    }

    /** Sets a header of the reply, before it is sent. */
    public void replyHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    public void reply(int status, byte[] data, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
