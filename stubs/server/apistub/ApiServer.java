// Stand-in for the app's API server (BuildConfig.API_BASE_URL), which can't be reached here: users,
// conversations, messages, uploads, presence, typing and calls, kept in memory and served as JSON over HTTP on
// 127.0.0.1. Sign-in is not rebuilt: a user's session token is its id. Start: see the README.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Each request is handled under the server's lock: the Authorization header, minus any leading
 * "Bearer ", is looked up as a user id (401 if unknown), and the caller's last-seen time,
 * X-App-Version and X-Client-State are recorded before routing. The route key is the HTTP method
 * plus the first and third path segments, so "POST /calls/k3/accept" becomes "POST calls accept"
 * with the call id taken from the second segment. Call routes are matched first; every other route
 * needs a conversation the caller belongs to, else 404. Replies are JSON built by hand, and errors
 * come back as {"error": message} with the ApiError status.
 */
public class ApiServer {
    static final long ONLINE_MS = 30_000, TYPING_MS = 6_000;
    static final Collector<CharSequence, ?, String> ARRAY = Collectors.joining(",", "[", "]");

    static class User {
        final String id, name;
        long seenAt, typingAt;
        String version, state, typingIn;
        User(String id, String name) { this.id = id; this.name = name; }
    }
    record Conversation(String id, String a, String b, List<Message> messages) {
        String peer(String me) { return a.equals(me) ? b : a; }
        boolean has(String user) { return a.equals(user) || b.equals(user); }
    }
    record Message(String id, String from, String text, String file) {}
    static class Call {
        String id, from, to, state = "ringing";
        boolean video, fromCamera, toCamera;
        boolean has(String user) { return from.equals(user) || to.equals(user); }
    }
    static class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final List<Call> calls = new ArrayList<>();
    private final HttpServer http;
    private int nextId = 1;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized void addUser(String id, String name) { users.put(id, new User(id, name)); }

    public synchronized String addConversation(String a, String b) {
        Conversation c = new Conversation("c" + nextId++, a, b, new ArrayList<>());
        conversations.put(c.id(), c);
        return c.id();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            server.addUser(user[0], user[user.length - 1]);
            if (i > 1) server.addConversation(args[1].split(":")[0], user[0]);
        }
        System.out.println("API server on " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        try {
            synchronized (this) { body = route(ex); }
        } catch (ApiError e) {
            status = e.status;
            body = json("error", e.getMessage());
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String route(HttpExchange ex) throws IOException {
        User me = users.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
        if (me == null) throw new ApiError(401, "Нужно войти");
        me.seenAt = System.currentTimeMillis();
        me.version = ex.getRequestHeaders().getFirst("X-App-Version");
        me.state = ex.getRequestHeaders().getFirst("X-Client-State");
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] in = ex.getRequestBody().readAllBytes();
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        String route = ex.getRequestMethod() + " " + String.join(" ", path.length > 2 ? new String[] {path[0], path[2]} : path);

        switch (route) {
            case "GET conversations":
                return conversations.values().stream().filter(c -> c.has(me.id))
                    .map(c -> json("id", c.id(), "title", users.get(c.peer(me.id)).name, "peerId", c.peer(me.id))).collect(ARRAY);
            case "POST calls": {
                User to = users.get(query.get("to"));
                if (to == null) throw new ApiError(404, "Нет такого пользователя");
                if (currentCall(to.id) != null || currentCall(me.id) != null) throw new ApiError(409, "Абонент занят");
                Call call = new Call();
                call.id = "k" + nextId++;
                call.from = me.id;
                call.to = to.id;
                call.video = call.fromCamera = "true".equals(query.get("video"));
                calls.add(call);
                return callJson(call, me.id);
            }
            case "GET calls current": {
                Call call = currentCall(me.id);
                return call == null ? "{}" : callJson(call, me.id);
            }
            case "POST calls accept", "POST calls decline", "POST calls hangup", "POST calls camera": {
                Call call = calls.stream().filter(c -> c.id.equals(path[1]) && c.has(me.id)).findFirst().orElseThrow(() -> new ApiError(404, "Звонок не найден"));
                boolean on = "true".equals(query.get("on"));
                switch (path[2]) {
                    case "accept" -> call.state = "active";
                    case "camera" -> { if (call.from.equals(me.id)) call.fromCamera = on; else call.toCamera = on; }
                    default -> call.state = "ended";
                }
                return callJson(call, me.id);
            }
            default:
        }

        Conversation c = path.length > 1 ? conversations.get(path[1]) : null;
        if (c == null || !c.has(me.id)) throw new ApiError(404, "Нет такого чата");
        List<Message> list = c.messages();
        switch (route) {
            case "GET conversations messages":
                return list.stream().map(m -> messageJson(m, me.id)).collect(ARRAY);
            case "POST conversations messages", "POST conversations uploads": {
                boolean upload = route.endsWith("uploads");
                String text = upload ? null : new String(in, StandardCharsets.UTF_8);
                Message m = new Message("m" + nextId++, me.id, text, upload ? query.getOrDefault("name", "file") : null);
                list.add(m);
                me.typingIn = null;
                return messageJson(m, me.id);
            }
            case "POST conversations typing": {
                me.typingIn = "true".equals(query.get("on")) ? c.id() : null;
                me.typingAt = me.seenAt;
                return "{}";
            }
            case "GET conversations peer": {
                User p = users.get(c.peer(me.id));
                long now = System.currentTimeMillis();
                return json("online", p.seenAt > 0 && now - p.seenAt < ONLINE_MS,
                    "lastSeenAt", p.seenAt > 0 ? Instant.ofEpochMilli(p.seenAt).toString() : null,
                    "typing", c.id().equals(p.typingIn) && now - p.typingAt < TYPING_MS,
                    "appVersion", p.version, "clientState", p.state);
            }
            default:
                throw new ApiError(404, "Нет такого запроса");
        }
    }

    private Call currentCall(String user) {
        return calls.stream().filter(c -> !c.state.equals("ended") && c.has(user)).reduce((a, b) -> b).orElse(null);
    }

    private String callJson(Call call, String me) {
        boolean incoming = call.to.equals(me);
        return json("id", call.id, "peerName", users.get(incoming ? call.from : call.to).name, "video", call.video,
            "incoming", incoming, "state", call.state, "remoteCamera", incoming ? call.fromCamera : call.toCamera);
    }

    private String messageJson(Message m, String me) {
        return json("id", m.id(), "mine", m.from().equals(me), "text", m.text(), "file", m.file());
    }

    static String json(Object... pairs) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            out.add(q(pairs[i].toString()) + ":" + (v instanceof String s ? q(s) : String.valueOf(v)));
        }
        return out.toString();
    }

    static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
    }
}
