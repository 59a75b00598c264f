package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Firebase realtime database, in its REST form: GET/PUT/PATCH/POST/DELETE
 * /firebase/<path>.json on one JSON tree (area "firebase", seeded from seed/firebase.json).
 * /airports/<id> and /users/<id> are filled at start from the reference data and the users.
 */
final class FirebaseTree implements Api.Area {

    @Override
    public void register(Api api) {
        State s = api.state;
        for (JsonElement a : s.list("reference", "airports")) {
            set(s, List.of("airports", a.getAsJsonObject().get("Id").getAsString()), a.deepCopy());
        }
        String companyName = s.company().get("Name").getAsString();
        for (JsonElement e : s.list("users", "users")) {
            JsonObject u = e.getAsJsonObject();
            set(s, List.of("users", u.get("Id").getAsString()), Api.obj("id", u.get("Id"), "firstName", u.get("FirstName"),
                    "lastName", u.get("LastName"), "emailAddress", u.get("Email"), "companyName", companyName,
                    "photoUrl", u.get("Photo"), "loggedIn", false));
        }
        for (String m : List.of("GET", "PUT", "PATCH", "POST", "DELETE")) api.route(m, "/firebase/**", this::handle);
    }

    private Object handle(Api.Req r) {
        String rest = r.var("rest");
        if (!rest.endsWith(".json")) throw Api.error(404, "Request.NotFound", "Firebase paths end in .json");
        List<String> path = segments(rest.substring(0, rest.length() - 5));
        switch (r.method) {
            case "GET":
                JsonElement node = r.state.area("firebase");
                for (String seg : path) node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(seg) : null;
                return node == null ? JsonNull.INSTANCE : node;
            case "PUT":
                JsonElement value = timestamps(r.json());
                set(r.state, path, value);
                return value;
            case "PATCH":
                JsonObject patch = timestamps(r.jsonObject()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
                    List<String> p = new ArrayList<>(path);
                    p.addAll(segments(e.getKey()));
                    set(r.state, p, e.getValue());
                }
                return patch;
            case "POST":
                String key = String.format("-%013d%06d", System.currentTimeMillis(), r.state.newId() % 1000000);
                List<String> p = new ArrayList<>(path);
                p.add(key);
                set(r.state, p, timestamps(r.json()));
                return Api.obj("name", key);
            default:
                set(r.state, path, JsonNull.INSTANCE);
                return JsonNull.INSTANCE;
        }
    }

    /** Sets the value at path; null or an empty object removes it, and parents left empty go too. */
    static void set(State s, List<String> path, JsonElement value) {
        JsonElement root = put(s.area("firebase"), path, 0, value);
        s.areas.put("firebase", root != null && root.isJsonObject() ? root.getAsJsonObject() : new JsonObject());
    }

    private static JsonElement put(JsonElement node, List<String> path, int i, JsonElement value) {
        if (i == path.size()) {
            return value.isJsonNull() || value.isJsonObject() && value.getAsJsonObject().size() == 0 ? null : value;
        }
        JsonObject o = node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
        JsonElement child = put(o.get(path.get(i)), path, i + 1, value);
        if (child == null) o.remove(path.get(i));
        else o.add(path.get(i), child);
        return o.size() == 0 ? null : o;
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<>(Arrays.asList(path.split("/")));
        out.removeIf(String::isEmpty);
        return out;
    }

    /** Firebase's server value {".sv": "timestamp"} becomes the server's time in ms. */
    private static JsonElement timestamps(JsonElement e) {
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 1 && o.has(".sv") && "timestamp".equals(Api.str(o, ".sv"))) {
            return new JsonPrimitive(System.currentTimeMillis());
        }
        for (Map.Entry<String, JsonElement> c : o.entrySet()) c.setValue(timestamps(c.getValue()));
        return o;
    }
}
