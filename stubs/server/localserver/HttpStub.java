// Shared plumbing of the local servers that replace the app's outside HTTP servers: one plain-HTTP
// loopback com.sun.net.httpserver.HttpServer each, request parsing (query, form, JSON, multipart)
// and answers.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class HttpStub implements HttpHandler {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    private HttpServer http;

    void start() throws IOException {
        // The outside servers this stands for have their own hosts. Each stub listens on loopback
        // at a port the system picks, so baseUrl works only after start.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    abstract void serve(Req r) throws IOException;

    @Override
    public final synchronized void handle(HttpExchange ex) throws IOException {
        try {
            serve(new Req(ex));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body == null || body.length == 0 || status == 204) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject seed(String file) {
        InputStream in = HttpStub.class.getResourceAsStream(file);
        if (in == null) {
            throw new IllegalStateException("seed " + file + " not on the class path (stubs/server is a test resource directory)");
        }
        try {
            return new JsonParser().parse(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON object in the text, or null when it is not one. */
    static JsonObject object(String text) {
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final class Part {
        String name, filename, type;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One request: method, decoded path segments, query and form parameters, body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            // URLDecoder does form decoding, so a '+' in a path segment turns into a space,
            // although a URL path keeps it as a plus.
            seg = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i]);
            }
            form(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        /**
         * Form encoding lets a name repeat, but only the last value is kept. A body field also
         * replaces a query parameter of the same name.
         */
        private void form(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                params.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
            }
        }

        /** "METHOD /a/b/*": the method and every segment match, '*' matches any one segment. */
        boolean route(String pattern) {
            String[] p = pattern.split(" ", 2);
            String[] ps = p[1].substring(1).split("/", -1);
            if (!p[0].equals(method) || ps.length != seg.length) {
                return false;
            }
            for (int i = 0; i < ps.length; i++) {
                if (!ps[i].equals("*") && !ps[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String param(String name) {
            return params.get(name);
        }

        /** A parameter of the form body; null when it came in the URL, which logs keep. */
        String field(String name) {
            String query = "&" + ex.getRequestURI().getRawQuery();
            return query.contains("&" + name + "=") ? null : params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String h = header("Authorization");
            return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
        }

        JsonObject json() {
            return object(new String(body, StandardCharsets.UTF_8));
        }

        Map<String, Part> multipart() {
            Map<String, Part> parts = new HashMap<>();
            String type = header("Content-Type");
            Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m == null || !m.find()) {
                return parts;
            }
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                // The two bytes after a delimiter are skipped as its CRLF. The closing delimiter
                // has no header block before the end, so it stops the loop.
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || head < 0 || head > next) {
                    break;
                }
                Part part = new Part();
                for (String line : new String(body, start, head - start, StandardCharsets.UTF_8).split("\r\n")) {
                    String l = line.toLowerCase();
                    if (l.startsWith("content-disposition:")) {
                        part.name = attr(line, "name");
                        part.filename = attr(line, "filename");
                    } else if (l.startsWith("content-type:")) {
                        part.type = line.substring(13).trim();
                    }
                }
                part.data = Arrays.copyOfRange(body, head + 4, next - 2);
                // A multipart body may repeat a part name, but here the last part with that name
                // replaces the earlier ones.
                parts.put(part.name, part);
                pos = next;
            }
            return parts;
        }

        private static String attr(String line, String name) {
            Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(line);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) {
                    if (a[i + j] != b[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        void json(int status, Object body) throws IOException {
            HttpStub.send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        void error(int status, String message) throws IOException {
            json(status, map("error", message));
        }

        void send(int status, String type, byte[] body) throws IOException {
            HttpStub.send(ex, status, type, body);
        }
    }
}
