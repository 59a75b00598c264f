package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the main API's BulletinService and the bulletin calls under UtilService
 * (seed/bulletins.json): the bulletins a user owns or receives, paged and searched, one bulletin,
 * its view status per user ("statuses": None 0, Sent 1, Viewed 2, Signed 3; an audit report
 * bulletin is read through its message, MessageService's messages/read), its attachments and audit
 * report served as files, and the signature a user uploads (kept in the image store).
 */
final class BulletinService implements Api.Area {

    private static final int VIEWED = 2, SIGNED = 3, AUDIT = 5;

    @Override
    public void register(Api api) {
        // Newest first; text is looked for in the subject and the body.
        api.get("/BulletinService/bulletins/ownedreceived/{token}", r -> {
            int page = r.qi("page", 1), size = r.qi("pageCount", 10);
            if (page < 1 || size < 1) throw Api.error(400, "RequestParameter.InvalidValue", "page and pageCount start at 1");
            String text = r.q("text") == null ? "" : r.q("text").toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : r.state.list("bulletins", "bulletins")) {
                JsonObject b = e.getAsJsonObject();
                if (visible(b, r.userId()) && (Api.str(b, "Subject") + " " + Api.str(b, "Body")).toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(b);
                }
            }
            found.sort(Comparator.comparing((JsonObject b) -> Api.str(b, "DateSent")).reversed());
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) list.add(reply(r.state, found.get(i), r.userId()));
            return Api.obj("list", list);
        });
        api.get("/BulletinService/bulletins/{token}/{id}", r -> reply(r.state, bulletin(r, r.var("id")), r.userId()));
        api.post("/BulletinService/bulletins/{token}/ustatus", r -> {
            JsonObject b = bulletin(r, r.q("bulletinId"));
            int status = r.qi("viewStatus", -1);
            if (status < 0 || status > SIGNED) throw Api.error(400, "RequestParameter.InvalidValue", "viewStatus: " + status);
            status(r.state, b, r.userId()).addProperty("ViewStatus", status);
            return Api.result(true, null, b.get("Id").getAsInt());
        });
        // attachmentid 0 is the audit report of an audit bulletin.
        api.get("/UtilService/bulletins/attachment/{token}", r -> {
            JsonObject b = bulletin(r, r.q("bulletinid"));
            int id = r.qi("attachmentid", -1);
            Api.Reply file;
            if (id == 0 && b.get("Type").getAsInt() == AUDIT) {
                if (!b.has("Report")) throw Api.error(409, "AuditReport.NotFound", "The audit report is not ready yet");
                file = new Api.Reply(Api.str(b, "Report").getBytes(StandardCharsets.UTF_8));
                file.type = "application/pdf";
            } else {
                JsonObject a = Api.byId(b.getAsJsonArray("Attachments"), id);
                if (a == null) throw Api.error(400, "Attachment.NotFound", "No attachment " + id + " in bulletin " + b.get("Id"));
                file = new Api.Reply(Api.str(a, "Content").getBytes(StandardCharsets.UTF_8));
                file.type = "application/octet-stream";
            }
            return file;
        });
        api.post("/UtilService/UploadSignatureBulletin/{token}", r -> {
            JsonObject b = bulletin(r, r.q("bulletinid"));
            if (!b.get("SignatureRequired").getAsBoolean()) {
                throw Api.error(409, "Bulletin.SignatureNotRequired", "Bulletin " + b.get("Id") + " needs no signature");
            }
            if (r.body.length < 8 || (r.body[0] & 0xff) != 0x89 || r.body[1] != 'P' || r.body[2] != 'N' || r.body[3] != 'G') {
                throw Api.error(400, "Request.InvalidBody", "The signature is not a PNG picture");
            }
            String key = "bulletins/" + b.get("Id").getAsInt() + "/signature-" + r.userId() + ".png";
            r.state.images.put(key, r.body);
            JsonObject s = status(r.state, b, r.userId());
            s.addProperty("ViewStatus", SIGNED);
            s.addProperty("Signature", key);
            return Api.result(true, key, b.get("Id").getAsInt());
        });
    }

    private static boolean visible(JsonObject b, int userId) {
        return b.get("OwnerUserId").getAsInt() == userId || Api.has(b.getAsJsonArray("RecipientIds"), userId);
    }

    /** The bulletin of that id that the caller owns or receives; 404 otherwise. */
    private static JsonObject bulletin(Api.Req r, String id) {
        JsonObject b = null;
        try {
            b = Api.byId(r.state.list("bulletins", "bulletins"), Integer.parseInt(String.valueOf(id)));
        } catch (NumberFormatException e) {
            throw Api.error(400, "RequestParameter.InvalidValue", "Bulletin id: " + id);
        }
        if (b == null || !visible(b, r.userId())) throw Api.error(404, "Bulletin.NotFound", "No bulletin " + id);
        return b;
    }

    /** The user's status entry of a bulletin, or null. */
    private static JsonObject findStatus(State s, JsonObject b, int userId) {
        for (JsonElement e : s.list("bulletins", "statuses")) {
            JsonObject st = e.getAsJsonObject();
            if (st.get("BulletinId").equals(b.get("Id")) && st.get("UserId").getAsInt() == userId) return st;
        }
        return null;
    }

    /** The user's status entry of a bulletin, made (None) when missing. */
    private static JsonObject status(State s, JsonObject b, int userId) {
        JsonObject st = findStatus(s, b, userId);
        if (st == null) {
            st = Api.obj("BulletinId", b.get("Id"), "UserId", userId, "ViewStatus", 0, "Signature", null);
            s.list("bulletins", "statuses").add(st);
        }
        return st;
    }

    /** A bulletin as the app reads it, with the caller's view status and signature. */
    private static JsonObject reply(State s, JsonObject b, int userId) {
        JsonObject owner = s.user(b.get("OwnerUserId").getAsInt());
        JsonObject st = findStatus(s, b, userId);
        if (st == null) st = Api.obj("ViewStatus", 0, "Signature", null);
        int view = st.get("ViewStatus").getAsInt();
        // An audit report bulletin is read when the message that announced it is (MessageService).
        JsonObject m = b.has("MessageId") ? Api.byId(s.list("messages", "messages"), b.get("MessageId").getAsInt()) : null;
        if (m != null && Api.has(m.getAsJsonArray("ReadBy"), userId)) view = Math.max(view, VIEWED);
        JsonArray attachments = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("Attachments")) {
            JsonObject a = e.getAsJsonObject();
            attachments.add(Api.obj("Id", a.get("Id"), "AttachmentType", a.get("AttachmentType"),
                    "AttachmentUri", a.get("AttachmentUri"), "AttachmentName", a.get("AttachmentName")));
        }
        return Api.obj("Id", b.get("Id"), "Subject", b.get("Subject"), "Body", b.get("Body"), "Type", b.get("Type"),
                "DateSent", b.get("DateSent"), "ViewStatus", view, "Signature", st.get("Signature"),
                "SignatureRequired", b.get("SignatureRequired"), "MessageId", b.has("MessageId") ? b.get("MessageId") : 0,
                "AttachmentBulletins", attachments,
                "OwnerUser", Api.obj("Id", owner.get("Id"), "Email", owner.get("Email"), "FirstName", owner.get("FirstName"),
                        "LastName", owner.get("LastName"), "ActiveCompanyId", owner.get("CompanyId"), "AmazonPhoto", owner.get("Photo"),
                        "JobTitle", owner.get("JobTitle")));
    }
}
