package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The stand-in server's data, kept in memory and changed by the calls: one JSON object per seed
 * file (seed/<area>.json, named by area), the sessions, the image store and the log of the requests
 * received (for tests). Handlers run under this object's lock.
 */
public final class State {

    /** One request as received, for tests to check what the app sent. */
    public record Received(String method, String path, String query, String body) {}

    public final Map<String, JsonObject> areas = new TreeMap<>();
    /** Session token -> user id. */
    public final Map<String, Integer> sessions = new HashMap<>();
    /** Image key -> bytes, served under /images/<key>. */
    public final Map<String, byte[]> images = new HashMap<>();
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** How sync tokens are read back; the app's EncryptUtil.decrypt unless a test sets another. */
    public SyncTokens.Decrypter syncDecrypter = SyncTokens.appEncryptUtil();
    private int lastId = 100000;

    State(Path seedDir) throws IOException {
        try (Stream<Path> files = Files.list(seedDir)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json")).sorted()::iterator) {
                String name = f.getFileName().toString();
                areas.put(name.substring(0, name.length() - 5),
                        JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
    }

    /** The data of one area (its seed file), empty when it has none. */
    public JsonObject area(String name) {
        return areas.computeIfAbsent(name, n -> new JsonObject());
    }

    /** A list in an area, created empty when missing. */
    public JsonArray list(String area, String name) {
        JsonObject a = area(area);
        if (!a.has(name)) a.add(name, new JsonArray());
        return a.getAsJsonArray(name);
    }

    /** A fresh id for an entity a call creates. */
    public synchronized int newId() {
        return ++lastId;
    }

    public JsonObject user(int id) {
        return Api.byId(list("users", "users"), id);
    }

    public JsonObject userByEmail(String email) {
        for (JsonElement e : list("users", "users")) {
            if (e.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    /** The company of the seeded users (company.json companyId). */
    public JsonObject company() {
        return Api.byId(list("company", "companies"), area("company").get("companyId").getAsInt());
    }

    /** The user of a live session token; 401 for an unknown or logged-out one. */
    public JsonObject sessionUser(String token) {
        Integer id = token == null ? null : sessions.get(token);
        if (id == null) throw Api.error(401, "User.NotLoggedIn", "The session is unknown or has ended");
        return user(id);
    }

    public String startSession(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }
}
