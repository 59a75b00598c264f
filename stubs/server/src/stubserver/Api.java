package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared plumbing of the stand-in server: routes with path patterns, the request as a handler sees
 * it, JSON in and out, the server's error envelope, and the checks of the session token and of the
 * offline-sync token.
 *
 * A pattern is a path with "{name}" for one segment and a trailing "**" for the rest of the path
 * (read as var "rest"); literal parts match without regard to case. A segment named {token} must
 * hold a live session token (else 401) and {sync} a valid offline-sync token (else 401); either
 * sets Req.user (a token sent elsewhere, e.g. as api_key, is checked with State.sessionUser).
 * Every handler runs under the State's lock.
 */
public final class Api implements HttpHandler {

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A group of routes, one class per service prefix; the groups are listed in StubServer.AREAS. */
    public interface Area {
        void register(Api api);
    }

    /** Returns the reply: a JsonElement or other object (sent as JSON), byte[] (an image), a Reply, or null (empty body). */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, Pattern pattern, List<String> names, Handler handler) {}

    public final State state;
    private final List<Route> routes = new ArrayList<>();

    Api(State state) {
        this.state = state;
    }

    public void get(String pattern, Handler h) { route("GET", pattern, h); }
    public void post(String pattern, Handler h) { route("POST", pattern, h); }
    public void put(String pattern, Handler h) { route("PUT", pattern, h); }
    public void delete(String pattern, Handler h) { route("DELETE", pattern, h); }

    public void route(String method, String pattern, Handler h) {
        List<String> names = new ArrayList<>();
        StringBuilder re = new StringBuilder();
        Matcher m = Pattern.compile("\\{(\\w+)\\}|\\*\\*").matcher(pattern);
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(pattern.substring(last, m.start())));
            names.add(m.group(1) != null ? m.group(1) : "rest");
            re.append(m.group(1) != null ? "([^/]+)" : "(.*)");
            last = m.end();
        }
        re.append(Pattern.quote(pattern.substring(last)));
        routes.add(new Route(method, Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE), names, h));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            out = dispatch(new Req(this, ex));
        } catch (HttpError e) {
            status = e.status;
            out = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = error(500, "Server.Error", String.valueOf(e)).body;
        }
        send(ex, status, out);
    }

    private Object dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method.equals(r.method)) continue;
            for (int i = 0; i < rt.names.size(); i++) r.vars.put(rt.names.get(i), decode(m.group(i + 1)));
            synchronized (state) {
                if (r.vars.containsKey("token")) r.user = state.sessionUser(r.vars.get("token"));
                if (r.vars.containsKey("sync")) r.user = state.user(SyncTokens.userId(state, r.vars.get("sync")));
                return rt.handler.handle(r);
            }
        }
        System.err.println("stubserver: not served: " + r.method + " " + r.path);
        throw error(pathKnown ? 405 : 404, "Request.NotFound", r.method + " " + r.path + " is not served");
    }

    private static void send(HttpExchange ex, int status, Object out) throws IOException {
        String type = null;
        if (out instanceof Reply rp) {
            status = rp.status;
            rp.headers.forEach(ex.getResponseHeaders()::set);
            type = rp.type;
            out = rp.body;
        }
        if (type == null) type = out instanceof byte[] ? "image/png" : "application/json; charset=utf-8";
        byte[] bytes = out == null ? new byte[0]
                : out instanceof byte[] b ? b : GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length always: the app's Apache client treats a chunked reply as gzip.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String decode(String s) {
        // Percent escapes only: a '+' in a query value stays a '+'.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The request as handlers see it. Query names are looked up without regard to case. */
    public static final class Req {
        public final State state;
        public final String method, path, query;
        public final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, String> vars = new HashMap<>();
        public final Headers headers;
        public final byte[] body;
        /** The user of the {token} or {sync} segment, if the route has one. */
        public JsonObject user;

        Req(Api api, HttpExchange ex) throws IOException {
            state = api.state;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
            query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    if (!value.isEmpty() || !q.containsKey(name)) q.put(name, value);
                }
            }
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
            state.received.add(new State.Received(method, path, query, new String(body, StandardCharsets.UTF_8)));
        }

        public String var(String name) {
            return vars.get(name);
        }

        public String q(String name) {
            return q.get(name);
        }

        /** An int query value, def when absent or empty, 400 when not a number. */
        public int qi(String name, int def) {
            String v = q.get(name);
            if (v == null || v.isEmpty()) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw error(400, "RequestParameter.InvalidValue", name + " is not a number: " + v);
            }
        }

        public JsonElement json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw error(400, "Request.InvalidBody", "The body is not JSON");
            }
        }

        public JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw error(400, "Request.InvalidBody", "The body is not a JSON object");
            return e.getAsJsonObject();
        }

        public int userId() {
            return user.get("Id").getAsInt();
        }
    }

    /** A reply with its own status, content type or headers. */
    public static final class Reply {
        public int status = 200;
        public String type;
        public Object body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(Object body) {
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Ends a request with the server's error envelope. */
    public static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** The error envelope the app reads (AsyncRequestResponse): HttpCode, ExceptionType, Message, ErrorCode. */
    public static HttpError error(int status, String errorCode, String message) {
        return new HttpError(status, obj("HttpCode", status, "ExceptionType", "ServiceException",
                "Message", message, "ErrorCode", errorCode));
    }

    // JSON helpers

    /** A JSON object from name/value pairs. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** The app's ServiceResult: Success, Message, EntityId. */
    public static JsonObject result(boolean success, String message, int entityId) {
        return obj("Success", success, "Message", message, "EntityId", entityId);
    }

    public static JsonArray filter(JsonArray a, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) if (keep.test(e.getAsJsonObject())) out.add(e);
        return out;
    }

    /** The element of a whose "Id" is id, or null. */
    public static JsonObject byId(JsonArray a, int id) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("Id") && o.get("Id").getAsInt() == id) return o;
        }
        return null;
    }

    /** Whether a JSON array of numbers holds v. */
    public static boolean has(JsonArray ints, int v) {
        if (ints != null) for (JsonElement e : ints) if (e.getAsInt() == v) return true;
        return false;
    }

    /** A string member, null when absent or JSON null. */
    public static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
