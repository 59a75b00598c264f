package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the beacon SDK's platform server (SBPlatform's https://cms.beacon-platform.example,
 * reached through the TLS port): POST /api/get/datas (form api_key, user_uid, analytics_datas)
 * keeps the analytics sent and answers the app's beacons with their content, keyed as the SDK keys a
 * beacon ("UUID#major#minor", the UUID dashed); POST /api/get/calibration (form ak, dt) answers the
 * calibration of the device type and the beacons (seed/platform.json: apiKeys, beacons,
 * calibration; the analytics received go to "analytics"). Replies are the SDK's JSON envelope.
 */
final class BeaconPlatform implements Api.Area {

    @Override
    public void register(Api api) {
        api.post("/api/get/datas", r -> {
            Map<String, String> form = form(r, "api_key");
            String user = form.containsKey("user_uid") ? form.get("user_uid") : UUID.randomUUID().toString();
            if (form.containsKey("analytics_datas")) {
                for (JsonElement e : JsonParser.parseString(form.get("analytics_datas")).getAsJsonArray()) {
                    JsonObject a = e.getAsJsonObject();
                    a.addProperty("user_uid", user);
                    r.state.list("platform", "analytics").add(a);
                }
            }
            JsonObject data = new JsonObject();
            for (JsonElement e : r.state.list("platform", "beacons")) {
                JsonObject b = e.getAsJsonObject(), c = b.getAsJsonObject("content");
                JsonObject proximities = new JsonObject();
                proximities.add(c.get("proximity").getAsString(), Api.obj("start_date", c.get("start_date"), "end_date", c.get("end_date"),
                        "datas", Api.obj("title", c.get("title"), "description", c.get("description"), "media_type", "text", "media_content", c.get("text"))));
                data.add(dashed(b.get("uuid").getAsString()) + "#" + b.get("major") + "#" + b.get("minor"), Api.obj("beacon_id", b.get("id"),
                        "beacon_name", b.get("name"), "beacon_description", b.get("description"), "proximities", proximities));
            }
            return Api.obj("success", 1, "datas", Api.obj("beacons_data", data, "user_uid", user,
                    "last_update_date", System.currentTimeMillis() / 1000));
        });
        api.post("/api/get/calibration", r -> {
            Map<String, String> form = form(r, "ak");
            JsonArray beacons = new JsonArray();
            for (JsonElement e : r.state.list("platform", "beacons")) {
                JsonObject b = e.getAsJsonObject();
                beacons.add(Api.obj("id", b.get("id"), "pu", dashed(b.get("uuid").getAsString()), "ma", b.get("major"), "mi", b.get("minor")));
            }
            JsonObject values = new JsonObject();
            JsonObject calibration = r.state.area("platform").getAsJsonObject("calibration");
            if (calibration.has(form.get("dt"))) values.add(form.get("dt"), calibration.get(form.get("dt")));
            return Api.obj("success", 1, "datas", Api.obj("values", values, "beacons", beacons));
        });
    }

    /** The form body, its API key (the named field) checked against the seeded keys. */
    private static Map<String, String> form(Api.Req r, String keyField) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String key = form.get(keyField);
        for (JsonElement k : r.state.list("platform", "apiKeys")) if (k.getAsString().equals(key)) return form;
        throw new Api.HttpError(401, Api.obj("success", 0, "datas", null, "error", Api.obj("code", 401, "message", "Unknown API key")));
    }

    /** 32 hex digits as the SDK reads a UUID: dashed 8-4-4-4-12. */
    private static String dashed(String hex) {
        return hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5").toUpperCase();
    }
}
