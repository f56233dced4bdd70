/*
 * CrackleServer: a stand-in for the ad server of the core SDK and the bidding SDK.
 * It is used by the tests and by the README example. It is NOT the real server:
 * it only computes plausible answers from the request and a small data file.
 *
 * Run with the JDK's single-file source launcher (Java 17, no dependencies):
 *   java stubs/CrackleServer.java PORT stubs/stand-in-data.json
 * PORT may be 0 (a free port is picked). The first line on stdout is
 * "CrackleServer listening on <port>"; after that every recorded request is
 * printed as one JSON line. Binds to 127.0.0.1 only and serves until killed.
 *
 * Endpoints (relative to http://127.0.0.1:<port>/):
 *   GET  /sdk/config?key=KEY   core SDK config (the "apps" entry + key + baseUrl)
 *   GET  /sdk/init?appId=ID    bidding SDK init
 *   POST /getBid/v3            bid request -> best campaign (200) or no bid (204)
 *   GET  /track?...            tracker hits (empty 200)
 *   POST /sdk/log, /sdk/error, /sdk/analytics   logs and reports ({"status":"ok"})
 *   GET  /media/NAME           file media/NAME next to the data file, as video/mp4
 *   GET  /events               JSON array of all recorded requests, in order
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class CrackleServer {
    private static final String[][] TRACKERS = {
        {"clickTracker", "click"}, {"impressionTracker", "impression"},
        {"firstQuarterTracker", "firstQuartile"}, {"secondQuarterTracker", "midpoint"},
        {"thirdQuarterTracker", "thirdQuartile"}, {"fourthQuarterTracker", "complete"},
        {"rwdUrl", "reward"}, {"viewabilityUrl", "viewable"}};

    private final Map<String, Object> apps;
    private final List<Object> campaigns;
    private final Path mediaDir;
    private final List<Object> events = new ArrayList<>();
    private int port;

    @SuppressWarnings("unchecked")
    CrackleServer(Path dataFile) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(dataFile));
        apps = (Map<String, Object>) data.getOrDefault("apps", Map.of());
        campaigns = (List<Object>) data.getOrDefault("campaigns", List.of());
        mediaDir = dataFile.toAbsolutePath().getParent().resolve("media");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java CrackleServer.java PORT DATA_FILE");
            System.exit(2);
        }
        CrackleServer stub = new CrackleServer(Path.of(args[1]));
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        stub.port = server.getAddress().getPort();
        System.out.println("CrackleServer listening on " + stub.port);
        System.out.flush();
    }

    // ---- request handling ----

    /** One answer: status, content type (null = none) and body (null = no body). */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!(method.equals("GET") && path.equals("/events"))) record(method, path, query, body);
            Reply reply;
            try {
                reply = route(method, path, parseQuery(query), body, base(ex));
            } catch (RuntimeException e) {
                reply = Reply.json(500, Map.of("error", String.valueOf(e)));
            }
            if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
            boolean empty = reply.body() == null || reply.body().length == 0;
            ex.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) { out.write(reply.body()); }
            }
        }
    }

    private void record(String method, String path, String query, String body) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("method", method);
        event.put("path", path);
        event.put("query", query);
        event.put("body", body);
        synchronized (events) {
            events.add(event);
            System.out.println(Json.write(event));
            System.out.flush();
        }
    }

    private Reply route(String method, String path, Map<String, String> q, String body, String base) throws IOException {
        String need = switch (path) {
            case "/sdk/config", "/sdk/init", "/track", "/events" -> "GET";
            case "/getBid/v3", "/sdk/log", "/sdk/error", "/sdk/analytics" -> "POST";
            default -> path.startsWith("/media/") ? "GET" : null;
        };
        if (need == null) return Reply.json(404, Map.of("error", "not found"));
        if (!need.equals(method)) return Reply.json(405, Map.of("error", "use " + need));
        switch (path) {
            case "/sdk/config": return config(q.get("key"), base);
            case "/sdk/init":
                return apps.containsKey(q.get("appId")) ? Reply.json(200, Map.of("status", "ok"))
                        : Reply.json(404, Map.of("error", "unknown app id"));
            case "/getBid/v3": return bid(body, base);
            case "/track": return new Reply(200, null, null);
            case "/events":
                synchronized (events) { return Reply.json(200, new ArrayList<>(events)); }
            case "/sdk/log", "/sdk/error", "/sdk/analytics": return Reply.json(200, Map.of("status", "ok"));
            default: return media(URLDecoder.decode(path.substring("/media/".length()), StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private Reply config(String key, String base) {
        if (key == null || !(apps.get(key) instanceof Map)) return Reply.json(404, Map.of("error", "unknown key"));
        Map<String, Object> answer = new LinkedHashMap<>((Map<String, Object>) apps.get(key));
        answer.put("key", key);
        answer.put("baseUrl", base);
        return Reply.json(200, answer);
    }

    private Reply media(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return Reply.json(404, Map.of("error", "not found"));
        }
        Path file = mediaDir.resolve(name);
        if (!Files.isRegularFile(file)) return Reply.json(404, Map.of("error", "not found"));
        return new Reply(200, "video/mp4", Files.readAllBytes(file));
    }

    @SuppressWarnings("unchecked")
    private Reply bid(String body, String base) {
        Map<String, Object> req, imp;
        try {
            req = (Map<String, Object>) Json.parse(body);
            imp = (Map<String, Object>) req.get("imp");
        } catch (RuntimeException e) {  // syntax error or wrong shape
            return Reply.json(400, Map.of("error", "bad json: " + e.getMessage()));
        }
        Object app = req.get("app");
        Object appId = app instanceof Map ? ((Map<String, Object>) app).get("id") : null;
        if (appId == null || !apps.containsKey(String.valueOf(appId))) {
            return Reply.json(403, Map.of("error", "unknown app id"));
        }
        if (imp == null) return Reply.json(400, Map.of("error", "missing imp"));
        String type = imp.containsKey("formats") ? "banner"
                : imp.containsKey("rwdd") ? "rewarded"
                : imp.containsKey("instl") ? "interstitial" : null;
        if (type == null) return Reply.json(400, Map.of("error", "imp has no formats, rwdd or instl"));
        double floor = num(imp.get("bidFloor"));

        Map<String, Object> best = null;
        for (Object o : campaigns) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (!type.equals(c.get("type")) || num(c.get("price")) < floor) continue;
            if (type.equals("banner") && !fits(c, imp.get("formats"))) continue;
            if (best == null || num(c.get("price")) > num(best.get("price"))) best = c;
        }
        if (best == null) return new Reply(204, null, null);

        String cid = str(best.get("id"));
        String impId = str(imp.get("id"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("price", best.get("price"));
        answer.put("cur", "USD");
        answer.put("demandPartner", str(best.get("demandPartner")));
        answer.put("creativeWidth", best.get("width"));
        answer.put("creativeHeight", best.get("height"));
        answer.put("adm", type.equals("banner") ? str(best.get("html")) : vast(best, base, impId));
        for (String[] t : TRACKERS) answer.put(t[0], tracker(base, t[1], cid, impId));
        answer.put("expiryTime", 3600L);
        answer.put("logEnabled", 1L);
        return Reply.json(200, answer);
    }

    @SuppressWarnings("unchecked")
    private static boolean fits(Map<String, Object> campaign, Object formats) {
        if (!(formats instanceof List)) return false;
        for (Object f : (List<Object>) formats) {
            if (f instanceof Map<?, ?> m && num(m.get("w")) == num(campaign.get("width"))
                    && num(m.get("h")) == num(campaign.get("height"))) return true;
        }
        return false;
    }

    private static String vast(Map<String, Object> c, String base, String impId) {
        String cid = str(c.get("id"));
        long secs = (long) num(c.get("duration"));
        String media = c.get("media") == null ? "" : String.format(
                "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"%s\" height=\"%s\">%s</MediaFile>",
                str(c.get("width")), str(c.get("height")), cdata(base + "media/" + str(c.get("media"))));
        return "<VAST version=\"3.0\"><Ad id=\"" + xmlAttr(cid) + "\"><InLine>"
                + "<AdSystem>CrackleServer</AdSystem><AdTitle>" + xmlAttr(cid) + "</AdTitle>"
                + "<Error>" + cdata(base + "track?event=error&cid=" + enc(cid) + "&code=[ERRORCODE]") + "</Error>"
                + "<Impression>" + cdata(tracker(base, "vast-impression", cid, impId)) + "</Impression>"
                + "<Creatives><Creative><Linear>"
                + String.format("<Duration>%02d:%02d:%02d</Duration>", secs / 3600, secs / 60 % 60, secs % 60)
                + "<VideoClicks><ClickThrough>" + cdata(str(c.get("clickThrough"))) + "</ClickThrough></VideoClicks>"
                + "<MediaFiles>" + media + "</MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static String tracker(String base, String event, String cid, String impId) {
        return base + "track?event=" + event + "&cid=" + enc(cid) + "&imp=" + enc(impId);
    }

    // ---- small helpers ----

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host) + "/";
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static double num(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String cdata(String s) { return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>"; }
    private static String xmlAttr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double ----

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.error("trailing characters");
            return v;
        }

        private RuntimeException error(String msg) { return new IllegalArgumentException(msg + " at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw error("expected '" + c + "'"); }

        private Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do { l.add(value()); } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected character '" + c + "'");
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) { throw error("bad number " + n); }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("expected string");
            StringBuilder b = new StringBuilder();
            for (i++; ; i++) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i);
                if (c == '"') { i++; return b.toString(); }
                if (c != '\\') { b.append(c); continue; }
                if (++i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i);
                switch (e) {
                    case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 5 > s.length()) throw error("bad \\u escape");
                        b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> b.append(e);  // \" \\ \/
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
                b.append(v);
            } else if (v instanceof Number n) {
                double d = n.doubleValue();
                b.append(Double.isFinite(d) ? String.valueOf(d) : "null");
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(l.get(k), b); }
                b.append(']');
            } else {
                b.append('"');
                for (char c : String.valueOf(v).toCharArray()) {
                    switch (c) {
                        case '"' -> b.append("\\\""); case '\\' -> b.append("\\\\");
                        case '\n' -> b.append("\\n"); case '\r' -> b.append("\\r"); case '\t' -> b.append("\\t");
                        default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                    }
                }
                b.append('"');
            }
        }
    }
}
