package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the main API's MessageService, its conversations and messages calls (the inbox).
 * Data: seed/messages.json, conversations (Id, ParticipantIds, HiddenFor) and messages (Id,
 * ConversationId (0 for a message outside a conversation: contact request, audit report, bulletin
 * reminder), FromId, ToIds, Type, EntityId, Subject, Body, ReadBy, DeletedFor), each seeded with
 * MinutesAgo, kept as Created (epoch ms). Deletes hide a conversation or messages from the caller.
 * A contact request pending in the contacts data (seed/social.json friendships, Relation 0) gets
 * its ContactRequest message (EntityId: the request) when the receiver's inbox is next read.
 */
final class MessageService implements Api.Area {

    @Override
    public void register(Api api) {
        long now = System.currentTimeMillis();
        for (JsonElement e : api.state.list("messages", "messages")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("MinutesAgo")) o.addProperty("Created", now - o.remove("MinutesAgo").getAsLong() * 60000);
        }
        api.get("/MessageService/conversations/{token}", this::inbox);
        api.get("/MessageService/conversations/messages/{token}", r -> {
            int id = r.qi("conversation", -1);
            List<JsonObject> list = id > 0 ? messages(r, conversation(r, id).get("Id").getAsInt()) : new ArrayList<>();
            JsonArray out = new JsonArray();
            int page = r.qi("page", 1), count = r.qi("count", 30);
            for (int i = (page - 1) * count; i >= 0 && i < Math.min(list.size(), page * count); i++) {
                JsonObject m = list.get(i);
                if (!Api.has(m.getAsJsonArray("ReadBy"), r.userId())) m.getAsJsonArray("ReadBy").add(r.userId());
                out.add(message(r, m));
            }
            return Api.obj("List", out);
        });
        api.post("/MessageService/conversations/add/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonArray participants = new JsonArray();
            participants.add(r.userId());
            for (JsonElement id : body.getAsJsonArray("Recipients")) {
                if (r.state.user(id.getAsInt()) == null) throw Api.error(400, "User.NotFound", "No user " + id);
                if (!Api.has(participants, id.getAsInt())) participants.add(id);
            }
            if (participants.size() < 2) throw Api.error(400, "Message.NoRecipients", "The conversation has no recipients");
            int id = r.state.newId();
            r.state.list("messages", "conversations").add(Api.obj("Id", id, "ParticipantIds", participants, "HiddenFor", new JsonArray()));
            JsonObject m = send(r, id, body);
            return Api.obj("Success", true, "Message", "", "ConversationId", id, "MessageId", m.get("Id"),
                    "MessageDate", NewsService.date(m.get("Created").getAsLong()));
        });
        api.post("/MessageService/conversations/messages/add/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject c = conversation(r, body.has("ConversationId") ? body.get("ConversationId").getAsInt() : -1);
            JsonObject m = send(r, c.get("Id").getAsInt(), body);
            return Api.obj("Success", true, "Message", "", "MessageId", m.get("Id"));
        });
        api.get("/MessageService/messages/{token}/g", r -> message(r, ownMessage(r, r.qi("messageId", -1))));
        api.post("/MessageService/messages/{token}/read", r -> {
            JsonObject m = ownMessage(r, r.qi("messageId", -1));
            if (!Api.has(m.getAsJsonArray("ReadBy"), r.userId())) m.getAsJsonArray("ReadBy").add(r.userId());
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        api.delete("/MessageService/conversations/delete/{token}", r -> {
            JsonObject c = conversation(r, r.qi("conversation", -1));
            c.getAsJsonArray("HiddenFor").add(r.userId());
            return Api.result(true, "", c.get("Id").getAsInt());
        });
        api.delete("/MessageService/messages/d/{token}", r -> {
            String ids = r.q("messageids");
            if (ids == null || ids.isEmpty()) throw Api.error(400, "RequestParameter.Missing", "No messageids");
            List<JsonObject> found = new ArrayList<>();
            for (String id : ids.split("_")) {
                JsonObject m;
                try {
                    m = ownMessage(r, Integer.parseInt(id));
                } catch (NumberFormatException e) {
                    throw Api.error(400, "RequestParameter.InvalidValue", "Not a message id: " + id);
                }
                found.add(m);
            }
            for (JsonObject m : found) m.getAsJsonArray("DeletedFor").add(r.userId());
            return Api.result(true, "", found.get(0).get("Id").getAsInt());
        });
    }

    /**
     * The caller's inbox, newest first: one row per conversation he is in (with its last message,
     * the other person shown and his unread count) and one per other message sent to him.
     */
    private Object inbox(Api.Req r) {
        int me = r.userId();
        requestMessages(r.state);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : r.state.list("messages", "conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (!Api.has(c.getAsJsonArray("ParticipantIds"), me) || Api.has(c.getAsJsonArray("HiddenFor"), me)) continue;
            List<JsonObject> list = messages(r, c.get("Id").getAsInt());
            if (list.isEmpty()) continue;
            JsonObject last = list.get(0);
            int unread = 0, shown = -1;
            for (JsonObject m : list) {
                if (m.get("FromId").getAsInt() != me && !Api.has(m.getAsJsonArray("ReadBy"), me)) unread++;
                if (shown < 0 && m.get("FromId").getAsInt() != me) shown = m.get("FromId").getAsInt();
            }
            if (shown < 0) {
                for (JsonElement p : c.getAsJsonArray("ParticipantIds")) if (p.getAsInt() != me) shown = p.getAsInt();
            }
            rows.add(row(r, last, shown, c.getAsJsonArray("ParticipantIds").size(), unread));
        }
        for (JsonElement e : r.state.list("messages", "messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("ConversationId").getAsInt() == 0 && visible(m, me)) {
                rows.add(row(r, m, m.get("FromId").getAsInt(), 2, Api.has(m.getAsJsonArray("ReadBy"), me) ? 0 : 1));
            }
        }
        rows.sort(Comparator.comparingLong((JsonObject row) -> row.get("Created").getAsLong()).reversed());
        int page = r.qi("page", 1), count = r.qi("count", 30);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * count; i >= 0 && i < Math.min(rows.size(), page * count); i++) {
            rows.get(i).remove("Created");
            out.add(rows.get(i));
        }
        return Api.obj("List", out, "TotalCount", rows.size());
    }

    private static JsonObject row(Api.Req r, JsonObject last, int shownUser, int participants, int unread) {
        return Api.obj("ConversationId", last.get("ConversationId"), "LastMessage", message(r, last),
                "DisplayedUser", NewsService.contact(r.state, shownUser), "ParticipantsCount", participants,
                "UnreadCount", unread, "Created", last.get("Created"));
    }

    private static boolean visible(JsonObject m, int user) {
        return (m.get("FromId").getAsInt() == user || Api.has(m.getAsJsonArray("ToIds"), user))
                && !Api.has(m.getAsJsonArray("DeletedFor"), user);
    }

    private static void requestMessages(State s) {
        JsonArray messages = s.list("messages", "messages");
        for (JsonElement e : s.list("social", "friendships")) {
            JsonObject f = e.getAsJsonObject();
            boolean has = f.get("Relation").getAsInt() != 0;
            for (JsonElement m : messages) {
                has |= "ContactRequest".equals(Api.str(m.getAsJsonObject(), "Type")) && m.getAsJsonObject().get("EntityId").equals(f.get("Id"));
            }
            if (has) continue;
            JsonObject from = s.user(f.get("FromUserId").getAsInt());
            messages.add(Api.obj("Id", s.newId(), "ConversationId", 0, "FromId", from.get("Id"), "ToIds", List.of(f.get("ToUserId").getAsInt()),
                    "Type", "ContactRequest", "EntityId", f.get("Id"), "ReadBy", new JsonArray(), "DeletedFor", new JsonArray(),
                    "Subject", "Contact request", "Body", from.get("FirstName").getAsString() + " " + from.get("LastName").getAsString()
                            + " would like to add you as a contact.", "Created", System.currentTimeMillis()));
        }
    }

    /** The caller's conversation; 404 when he isn't in it. */
    private static JsonObject conversation(Api.Req r, int id) {
        JsonObject c = Api.byId(r.state.list("messages", "conversations"), id);
        if (c == null || !Api.has(c.getAsJsonArray("ParticipantIds"), r.userId())) {
            throw Api.error(404, "Message.ConversationNotFound", "No conversation " + id);
        }
        return c;
    }

    /** A message sent to or by the caller; 404 otherwise. */
    private static JsonObject ownMessage(Api.Req r, int id) {
        JsonObject m = Api.byId(r.state.list("messages", "messages"), id);
        if (m == null || !visible(m, r.userId())) throw Api.error(404, "Message.NotFound", "No message " + id);
        return m;
    }

    /** The caller's messages of a conversation, newest first. */
    private static List<JsonObject> messages(Api.Req r, int conversationId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : r.state.list("messages", "messages")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("ConversationId").getAsInt() == conversationId && visible(m, r.userId())) out.add(m);
        }
        out.sort(Comparator.comparingLong((JsonObject m) -> m.get("Created").getAsLong()).reversed());
        return out;
    }

    /** Adds the caller's text message to a conversation, addressed to its other participants. */
    private static JsonObject send(Api.Req r, int conversationId, JsonObject body) {
        String text = Api.str(body, "Body");
        if (text == null || text.trim().isEmpty()) throw Api.error(400, "Message.Empty", "The message is empty");
        JsonArray to = new JsonArray();
        JsonObject c = Api.byId(r.state.list("messages", "conversations"), conversationId);
        for (JsonElement p : c.getAsJsonArray("ParticipantIds")) if (p.getAsInt() != r.userId()) to.add(p);
        c.add("HiddenFor", new JsonArray());
        JsonArray readBy = new JsonArray();
        readBy.add(r.userId());
        JsonObject m = Api.obj("Id", r.state.newId(), "ConversationId", conversationId, "FromId", r.userId(), "ToIds", to,
                "Type", "Text", "EntityId", 0, "ReadBy", readBy, "DeletedFor", new JsonArray(),
                "Subject", Api.str(body, "Subject"), "Body", text, "Created", System.currentTimeMillis());
        r.state.list("messages", "messages").add(m);
        return m;
    }

    /** A message as the app's Message reads it (upper camel case). */
    private static JsonObject message(Api.Req r, JsonObject m) {
        return Api.obj("Id", m.get("Id"), "ConversationId", m.get("ConversationId"), "Subject", m.get("Subject"),
                "Body", m.get("Body"), "DateCreated", NewsService.date(m.get("Created").getAsLong()),
                "From", NewsService.contact(r.state, m.get("FromId").getAsInt()), "Type", m.get("Type"),
                "EntityId", m.get("EntityId"), "IsRead", Api.has(m.getAsJsonArray("ReadBy"), r.userId()));
    }
}
