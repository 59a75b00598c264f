package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

/**
 * Stands in for the calls the app's background work makes (seed/background.json): the clock
 * changes and mission-item photos the offline queue sends (under the {sync} token, kept in
 * "synced" in arrival order), the picture-cache refresh and the profile photos it downloads,
 * airport-location arrive/leave reports, the beacon location devices of an airport and the
 * connectivity check.
 */
final class Background implements Api.Area {

    @Override
    public void register(Api api) {
        // The connectivity check: the internet answers when this does, with 204 and no body.
        api.get("/generate_204", r -> {
            Api.Reply reply = new Api.Reply(null).header("Content-Length", "0");
            reply.status = 204;
            return reply;
        });
        // The clock changes the queue reports (the other queued calls are MissionService's).
        api.post("/MissionService/userdevicetimechanges/syncupdate/{sync}", r -> {
            synced(r, "ReportTimeChanged", r.body.length == 0 ? new JsonObject() : r.json());
            return Api.result(true, "", r.qi("teammission", 0));
        });
        api.post("/UtilService/teammission/uploadmissionotherphoto/{sync}/u", r -> {
            if (r.body.length == 0) throw Api.error(400, "Request.InvalidBody", "No photo");
            String key = "missionother/" + r.q("missionother") + ".png";
            r.state.images.put(key, r.body);
            synced(r, "SubmitMissionOtherPicture", Api.obj("missionother", r.q("missionother")));
            return Api.result(true, key, r.qi("missionother", 0));
        });

        api.post("/UtilService/pictureupdates/{token}", Background::pictureUpdates);
        api.get("/UtilService/getphoto/{token}/{userId}", r -> {
            JsonObject u = r.state.user(Integer.parseInt(r.var("userId")));
            byte[] photo = u == null || Api.str(u, "Photo") == null ? null : r.state.images.get(Api.str(u, "Photo"));
            if (photo == null) throw Api.error(404, "Photo.NotFound", "No photo of user " + r.var("userId"));
            return photo;
        });
        api.post("/UserService/userchangeairportlocation/{token}", r -> {
            // 0 arrives at the location, 1 leaves it: the server keeps where each user is.
            long location = r.qi("airportLocationId", -1);
            JsonObject at = area(r).has("atLocation") ? area(r).getAsJsonObject("atLocation") : new JsonObject();
            String user = String.valueOf(r.userId());
            if (r.qi("changeLocationType", -1) == 0) {
                at.addProperty(user, location);
            } else if (at.has(user) && at.get(user).getAsLong() == location) {
                at.remove(user);
            }
            area(r).add("atLocation", at);
            return null;
        });
        // The beacons of an airport: one per gate of seed/missions.json that has one.
        api.get("/MissionService/locationdevices/{token}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("missions", "gates")) {
                JsonObject g = e.getAsJsonObject();
                if (g.get("AirportId").getAsInt() != r.qi("airport", -1) || !g.has("BeaconUuid")) continue;
                out.add(Api.obj("Id", g.get("Id"), "BeaconUuid", g.get("BeaconUuid"), "Description", g.get("Name"),
                        "BeaconMajor", g.get("Major"), "BeaconMinor", g.get("Minor"), "airportLocationId", g.get("Id"),
                        "AirportLocation", Api.obj("Id", g.get("Id"), "AirportId", g.get("AirportId"),
                                "Name", g.get("Name"), "Terminal", g.get("Terminal"))));
            }
            return out;
        });
    }

    private static JsonObject area(Api.Req r) {
        return r.state.area("background");
    }

    private static void synced(Api.Req r, String type, JsonElement body) {
        r.state.list("background", "synced").add(Api.obj("Type", type, "UserId", r.userId(), "Query", r.query, "Body", body));
    }

    /** Per asked category, the photos changed after the client's timestamp of that category. */
    private static JsonArray pictureUpdates(Api.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.json().getAsJsonArray()) {
            JsonObject asked = e.getAsJsonObject();
            LocalDateTime since = time(Api.str(asked, "Timestamp"));
            JsonArray photos = new JsonArray();
            for (JsonElement p : r.state.list("background", "photoUpdates")) {
                JsonObject photo = p.getAsJsonObject();
                if (photo.get("Category").getAsInt() == asked.get("Category").getAsInt()
                        && time(Api.str(photo, "CachedPhotoTimestamp")).isAfter(since)) {
                    photos.add(Api.obj("EntityId", photo.get("EntityId"), "ContextEntityId", photo.get("ContextEntityId"),
                            "CachedPhotoTimestamp", photo.get("CachedPhotoTimestamp")));
                }
            }
            if (photos.size() > 0) out.add(Api.obj("Category", asked.get("Category"), "UpdatedPhotos", photos));
        }
        return out;
    }

    private static LocalDateTime time(String s) {
        try {
            return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (DateTimeParseException | NullPointerException e) {
            throw Api.error(400, "RequestParameter.InvalidValue", "Not a date: " + s);
        }
    }
}
