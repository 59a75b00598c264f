package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the main API's CommunicationService (the call log: listing and logging calls) and
 * for UserService/sendusernotification, which pushes the notification to its receivers' Firebase
 * notifications nodes (seed/social.json calls: CallerUserId, CalleeUserId, Duration in seconds).
 */
final class CommunicationService implements Api.Area {

    @Override
    public void register(Api api) {
        // CallLogEntry, newest first: the other party (CallingUser), Type 1 incoming / 2 outgoing.
        api.get("/CommunicationService/getCallLog/{token}", r -> {
            List<JsonObject> calls = new ArrayList<>();
            for (JsonElement e : r.state.list("social", "calls")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("CallerUserId").getAsInt() == r.userId() || c.get("CalleeUserId").getAsInt() == r.userId()) calls.add(c);
            }
            calls.sort((a, b) -> b.get("Date").getAsString().compareTo(a.get("Date").getAsString()));
            JsonArray out = new JsonArray();
            for (JsonObject c : ProfileService.page(calls, r.qi("page", 1), r.qi("count", 10))) {
                boolean outgoing = c.get("CallerUserId").getAsInt() == r.userId();
                JsonObject other = r.state.user(c.get(outgoing ? "CalleeUserId" : "CallerUserId").getAsInt());
                out.add(Api.obj("CreationDate", c.get("Date"), "CallingUser", ProfileService.contact(r.state, other),
                        "Duration", c.get("Duration"), "Type", outgoing ? 2 : 1,
                        "CurrentUserPhoneNumber", r.state.area("social").getAsJsonObject("phones").get(String.valueOf(r.userId()))));
            }
            return out;
        });
        // NewCallLogEntry: CallerUserId, CalleeUserId, CreationDate, Duration; the caller is the session's user.
        api.post("/CommunicationService/logcall/v2/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonElement callee = body.get("CalleeUserId");
            if (callee == null || r.state.user(callee.getAsInt()) == null) throw Api.error(400, "User.NotFound", "No callee " + callee);
            if (Api.str(body, "CreationDate") == null) throw Api.error(400, "Request.InvalidBody", "No CreationDate");
            r.state.list("social", "calls").add(Api.obj("CallerUserId", r.userId(), "CalleeUserId", callee,
                    "Date", body.get("CreationDate"), "Duration", body.has("Duration") ? body.get("Duration") : 0));
            return Api.result(true, "", r.state.list("social", "calls").size());
        });
        // NotificationRequestData (type, receivers, message, metadata), pushed to each receiver's
        // Firebase notifications node with its sender, as the app reads a notification.
        api.post("/UserService/sendusernotification/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonArray receivers = body.has("receivers") && body.get("receivers").isJsonArray() ? body.getAsJsonArray("receivers") : null;
            if (receivers == null || receivers.isEmpty()) throw Api.error(400, "Request.InvalidBody", "No receivers");
            int id = r.state.newId();
            JsonObject note = Api.obj("id", id, "type", body.get("type"), "message", body.get("message"), "metadata", body.get("metadata"),
                    "senderId", r.userId(), "senderFirstName", r.user.get("FirstName"), "senderLastName", r.user.get("LastName"),
                    "senderPhoto", r.user.get("Photo"), "dateCreated", ProfileService.DATE.format(LocalDateTime.now()));
            for (JsonElement to : receivers) {
                if (r.state.user(to.getAsInt()) == null) throw Api.error(400, "User.NotFound", "No receiver " + to);
                FirebaseTree.set(r.state, List.of("notifications", to.getAsString(), String.valueOf(id)), note.deepCopy());
            }
            return Api.result(true, "", id);
        });
    }
}
