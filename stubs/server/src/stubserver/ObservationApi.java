package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Stands in for the observation API (/api/v1/..., the session token as query api_key): the
 * observer's forms and form versions, the observation missions with their answers, comments and
 * photos (seed/observation.json). A version's formDetail is kept as JSON and sent as a string, its
 * currentUserRoles are the roles the caller holds on it; a photo's key is served under /images.
 */
final class ObservationApi implements Api.Area {

    @Override
    public void register(Api api) {
        api.get("/api/v1/forms", r -> {
            user(r);
            return r.state.list("observation", "forms");
        });
        api.get("/api/v1/form_versions/{id}", r -> {
            int userId = user(r).get("Id").getAsInt();
            JsonObject v = find(r.state.list("observation", "formVersions"), "id", Integer.parseInt(r.var("id")));
            if (v == null) throw Api.error(404, "FormVersion.NotFound", "No form version " + r.var("id"));
            JsonArray roles = new JsonArray();
            for (JsonElement e : v.getAsJsonArray("roles")) {
                JsonObject role = e.getAsJsonObject();
                if (Api.has(role.getAsJsonArray("userIds"), userId)) roles.add(Api.obj("id", role.get("id"), "projectId", role.get("projectId")));
            }
            return Api.obj("id", v.get("id"), "name", v.get("name"), "tags", v.get("tags"),
                    "currentUserRoles", roles, "formDetail", v.get("formDetail").toString());
        });
        // all=false: the caller's own missions; all=true: the others'. Newest first, pages from 1.
        api.get("/api/v1/missions", r -> {
            int userId = user(r).get("Id").getAsInt();
            boolean all = Boolean.parseBoolean(r.q("all"));
            JsonArray kept = Api.filter(r.state.list("observation", "missions"),
                    m -> (m.get("observer").getAsInt() == userId) != all);
            List<JsonElement> sorted = new ArrayList<>();
            kept.forEach(sorted::add);
            sorted.sort((a, b) -> Api.str(b.getAsJsonObject(), "updatedAt").compareTo(Api.str(a.getAsJsonObject(), "updatedAt")));
            int size = r.qi("per_page", 10), from = (r.qi("page", 1) - 1) * size;
            JsonArray page = new JsonArray();
            for (int i = from; i >= 0 && i < sorted.size() && i < from + size; i++) page.add(out(r, sorted.get(i).getAsJsonObject(), userId));
            return page;
        });
        api.get("/api/v1/missions/{id}/answers", r -> out(r, mission(r), user(r).get("Id").getAsInt()));
        api.post("/api/v1/missions", r -> {
            int userId = user(r).get("Id").getAsInt();
            JsonObject body = r.jsonObject();
            JsonObject v = find(r.state.list("observation", "formVersions"), "id", body.get("formVersionId").getAsInt());
            if (v == null) throw Api.error(422, "FormVersion.NotFound", "No form version " + body.get("formVersionId"));
            JsonObject m = Api.obj("id", r.state.newId(), "formVersionId", v.get("id"), "formName", v.get("name"),
                    "observer", body.has("observer") ? body.get("observer") : userId, "answers", new JsonArray());
            apply(r, m, body);
            r.state.list("observation", "missions").add(m);
            return out(r, m, userId);
        });
        // Anyone may add to an observation (others comment on its answers); only its observer deletes it.
        api.put("/api/v1/missions/{id}", r -> {
            JsonObject m = mission(r);
            apply(r, m, r.jsonObject());
            return out(r, m, user(r).get("Id").getAsInt());
        });
        api.delete("/api/v1/missions/{id}", r -> {
            JsonObject m = mission(r);
            if (m.get("observer").getAsInt() != user(r).get("Id").getAsInt()) {
                throw Api.error(403, "Mission.NotYours", "Only the observer may delete it");
            }
            r.state.list("observation", "missions").remove(m);
            return null;
        });
        // A photo on its own; a mission's answer takes it through assignAdditionalPhotoIds.
        api.post("/api/v1/photos", r -> {
            user(r);
            JsonObject photo = photo(r);
            r.state.list("observation", "photos").add(photo);
            return photoOut(r, photo);
        });
        api.post("/api/v1/missions/{id}/answers/{answer}/photos", r -> {
            user(r);
            JsonObject answer = find(mission(r).getAsJsonArray("answers"), "id", Integer.parseInt(r.var("answer")));
            if (answer == null) throw Api.error(404, "Answer.NotFound", "No answer " + r.var("answer"));
            JsonObject photo = photo(r);
            photos(answer).add(photo);
            return photoOut(r, photo);
        });
    }

    private static JsonObject user(Api.Req r) {
        return r.state.sessionUser(r.q("api_key"));
    }

    private static JsonObject mission(Api.Req r) {
        JsonObject m = find(r.state.list("observation", "missions"), "id", Integer.parseInt(r.var("id")));
        if (m == null) throw Api.error(404, "Mission.NotFound", "No mission " + r.var("id"));
        return m;
    }

    /** Applies a mission request (the app's ObservationMissionRequest) to a stored mission. */
    private static void apply(Api.Req r, JsonObject m, JsonObject body) {
        for (String f : new String[] {"startDate", "endDate"}) if (body.has(f)) m.add(f, body.get(f));
        if (body.has("tags")) m.add("tags", JsonParser.parseString(body.get("tags").getAsString()));
        if (body.has("missionStatusesAttributes")) {
            for (JsonElement s : body.getAsJsonArray("missionStatusesAttributes")) m.add("currentMissionStatus", s);
        }
        if (body.has("missionCommentsAttributes")) {
            JsonArray comments = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("missionCommentsAttributes")) {
                JsonObject c = e.getAsJsonObject();
                comments.add(Api.obj("comment", c.get("comment"), "commentedByUser", c.get("commentedByUser"), "commentPos", comments.size()));
            }
            m.add("missionComments", comments);
        }
        if (body.has("answersAttributes")) {
            for (JsonElement e : body.getAsJsonArray("answersAttributes")) answer(r, m, e.getAsJsonObject());
        }
        m.addProperty("updatedAt", now());
    }

    /** One answer of a request: found by id (else by question and rank) or made; changed or destroyed. */
    private static void answer(Api.Req r, JsonObject m, JsonObject a) {
        JsonArray answers = m.getAsJsonArray("answers");
        JsonObject ans = a.has("id") ? find(answers, "id", a.get("id").getAsInt()) : null;
        if (ans == null) {
            for (JsonElement e : answers) {
                JsonObject o = e.getAsJsonObject();
                if (a.has("questionId") && a.get("questionId").equals(o.get("questionId")) && a.has("rank") && a.get("rank").equals(o.get("rank"))) ans = o;
            }
        }
        if (ans == null) {
            if (a.has("id")) throw Api.error(404, "Answer.NotFound", "No answer " + a.get("id"));
            ans = Api.obj("id", r.state.newId(), "questionId", a.get("questionId"), "rank", a.has("rank") ? a.get("rank") : 0,
                    "photos", new JsonArray(), "answerComments", new JsonArray());
            answers.add(ans);
        }
        if ("1".equals(Api.str(a, "_destroy"))) {
            answers.remove(ans);
            return;
        }
        if (a.has("choices")) ans.add("choices", JsonParser.parseString(a.get("choices").getAsString()));
        if (a.has("tags")) ans.add("tags", JsonParser.parseString(a.get("tags").getAsString()));
        if (a.has("answeredByUser")) ans.add("answeredByUser", a.get("answeredByUser"));
        JsonArray photos = photos(ans);
        String assign = Api.str(a, "assignAdditionalPhotoIds");
        if (assign != null) {
            for (String id : assign.split(",")) {
                JsonObject p = id.isBlank() ? null : find(r.state.list("observation", "photos"), "id", Integer.parseInt(id.trim()));
                if (p != null) {
                    r.state.list("observation", "photos").remove(p);
                    photos.add(p);
                }
            }
        }
        if (a.has("photosAttributes")) {
            for (JsonElement e : a.getAsJsonArray("photosAttributes")) {
                JsonObject p = e.getAsJsonObject();
                if ("1".equals(Api.str(p, "_destroy"))) photos.remove(find(photos, "id", p.get("id").getAsInt()));
            }
        }
        if (a.has("answerCommentsAttributes")) {
            JsonArray comments = ans.getAsJsonArray("answerComments");
            for (JsonElement e : a.getAsJsonArray("answerCommentsAttributes")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject old = c.has("id") ? find(comments, "id", c.get("id").getAsInt()) : null;
                String text = Api.str(c, "comment");
                if (old != null && (text == null || text.isEmpty())) {
                    comments.remove(old);
                } else if (old != null) {
                    old.addProperty("comment", text);
                    old.addProperty("updatedAt", now());
                } else if (text != null && !text.isEmpty()) {
                    comments.add(Api.obj("id", r.state.newId(), "comment", text, "commentedByUser", c.get("commentedByUser"), "updatedAt", now()));
                }
            }
        }
    }

    /** A mission as the app reads it (ObservationMission), for the user asking. */
    private static JsonObject out(Api.Req r, JsonObject m, int userId) {
        JsonObject o = m.deepCopy();
        o.addProperty("hasDeleteRight", m.get("observer").getAsInt() == userId);
        for (JsonElement e : o.getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            a.add("missionId", m.get("id"));
            JsonArray photos = new JsonArray();
            for (JsonElement p : photos(a)) photos.add(photoOut(r, p.getAsJsonObject()));
            a.add("photos", photos);
            int pos = 0;
            for (JsonElement c : a.getAsJsonArray("answerComments")) {
                c.getAsJsonObject().add("answerPos", a.get("rank"));
                c.getAsJsonObject().addProperty("commentPos", pos++);
            }
        }
        return o;
    }

    private static JsonArray photos(JsonObject answer) {
        if (!answer.has("photos")) answer.add("photos", new JsonArray());
        return answer.getAsJsonArray("photos");
    }

    /** An uploaded photo: the file part of the multipart body, kept as an image. */
    private static JsonObject photo(Api.Req r) {
        byte[] file = filePart(r);
        int id = r.state.newId();
        String key = "observations/" + id + ".jpg";
        r.state.images.put(key, file);
        return Api.obj("id", id, "key", key);
    }

    private static JsonObject photoOut(Api.Req r, JsonObject photo) {
        return Api.obj("id", photo.get("id"), "originalUrl", "http://" + r.headers.getFirst("Host") + "/images/" + Api.str(photo, "key"));
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(Api.Req r) {
        String type = r.headers.getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw Api.error(400, "Request.InvalidBody", "Not a multipart body");
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(new String(delimiter, StandardCharsets.ISO_8859_1))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
            String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        throw Api.error(400, "Request.InvalidBody", "No file part");
    }

    private static JsonObject find(JsonArray a, String name, int id) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(name) && o.get(name).getAsInt() == id) return o;
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
