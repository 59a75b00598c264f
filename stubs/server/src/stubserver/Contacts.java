package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the contacts calls of the main API's MessageService (friends, requests, sending,
 * answering and removing) and for its SearchService (finding people, the talk contacts). Data:
 * seed/social.json friendships (Id, FromUserId, ToUserId, Relation: the app's ContactRelationType
 * ordinal, 0 pending, 1 accepted, 2 denied) and the users of the company. A request sent also
 * reaches the receiver's inbox as a contact-request message (seed/messages.json).
 */
final class Contacts implements Api.Area {

    private static final int PENDING = 0, ACCEPTED = 1, DENIED = 2;

    @Override
    public void register(Api api) {
        api.get("/MessageService/contacts/{token}/friends", r -> paged(r, "page", "pagecount", friends(r)));
        // PendingFriend: the requests sent to the caller still pending, with their FriendRequestId.
        api.get("/MessageService/contacts/{token}/pendingfriends", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : friendships(r)) {
                if (f.get("Relation").getAsInt() != PENDING || f.get("ToUserId").getAsInt() != r.userId()) continue;
                JsonObject c = ProfileService.contact(r.state, r.state.user(f.get("FromUserId").getAsInt()));
                c.add("FriendRequestId", f.get("Id"));
                out.add(c);
            }
            return paged(r, "page", "pagecount", out);
        });
        // Sends a request; Success false when the two are friends or a request is pending already.
        api.post("/MessageService/contacts/{token}/a", r -> {
            JsonObject to = ProfileService.user(r, "userId");
            int toId = to.get("Id").getAsInt();
            if (toId == r.userId()) throw Api.error(400, "Contact.Self", "A user can't add himself");
            JsonObject f = between(r, r.userId(), toId, PENDING, ACCEPTED);
            if (f != null) return Api.result(false, "Already sent", f.get("Id").getAsInt());
            int id = r.state.newId();
            r.state.list("social", "friendships").add(Api.obj("Id", id, "FromUserId", r.userId(), "ToUserId", toId,
                    "Relation", PENDING, "Date", ProfileService.DATE.format(LocalDateTime.now())));
            // The receiver's inbox shows the request (seed/messages.json's message form).
            String name = r.user.get("FirstName").getAsString() + " " + r.user.get("LastName").getAsString();
            r.state.list("messages", "messages").add(Api.obj("Id", r.state.newId(), "ConversationId", 0, "FromId", r.userId(),
                    "ToIds", List.of(toId), "Created", System.currentTimeMillis(), "Type", "ContactRequest", "EntityId", id,
                    "ReadBy", List.of(), "DeletedFor", List.of(), "Subject", "Contact request",
                    "Body", name + " would like to add you as a contact."));
            return Api.result(true, "", id);
        });
        // Answers a request sent to the caller: FriendRelation {Id, ToUserId, Relation}.
        api.post("/MessageService/contacts/{token}/u", r -> {
            JsonObject body = r.jsonObject();
            JsonObject f = Api.byId(r.state.list("social", "friendships"), body.has("Id") ? body.get("Id").getAsInt() : -1);
            if (f == null || f.get("ToUserId").getAsInt() != r.userId() || f.get("Relation").getAsInt() != PENDING) {
                throw Api.error(400, "Contact.RequestNotFound", "No pending request " + body.get("Id") + " to this user");
            }
            int relation = body.has("Relation") ? body.get("Relation").getAsInt() : -1;
            if (relation != ACCEPTED && relation != DENIED) throw Api.error(400, "RequestParameter.InvalidValue", "Relation " + relation);
            f.addProperty("Relation", relation);
            return Api.obj("Id", f.get("Id"), "ToUserId", f.get("ToUserId"), "Relation", relation);
        });
        api.delete("/MessageService/contacts/{token}/d", r -> {
            JsonObject f = between(r, r.userId(), r.qi("userId", -1), ACCEPTED);
            if (f == null) return Api.result(false, "Not a friend", r.qi("userId", -1));
            r.state.list("social", "friendships").remove(f);
            return Api.result(true, "", f.get("Id").getAsInt());
        });
        // CompanyUserContact: the company's users but the caller whose name or e-mail holds the term.
        api.get("/SearchService/searchallusers/{token}", r -> {
            List<JsonObject> friends = friends(r);
            List<JsonObject> out = search(r, "term");
            if ("true".equalsIgnoreCase(r.q("excludefriends"))) out.removeIf(c -> friends.stream().anyMatch(f -> f.get("Id").equals(c.get("Id"))));
            return paged(r, "page", "pageCount", out);
        });
        // CompanyUserProfile: the same users, a plain list.
        api.get("/SearchService/usersearch/{token}/talk", r ->
                ProfileService.array(ProfileService.page(search(r, "term"), r.qi("pagenumber", 1), r.qi("pagesize", 10))));
    }

    private static List<JsonObject> friendships(Api.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : r.state.list("social", "friendships")) out.add(e.getAsJsonObject());
        return out;
    }

    /** The relation between the two users in one of the states, or null. */
    private static JsonObject between(Api.Req r, int a, int b, int... relations) {
        for (JsonObject f : friendships(r)) {
            int from = f.get("FromUserId").getAsInt(), to = f.get("ToUserId").getAsInt();
            if ((from == a && to == b || from == b && to == a) && Arrays.stream(relations).anyMatch(x -> x == f.get("Relation").getAsInt())) {
                return f;
            }
        }
        return null;
    }

    private static List<JsonObject> friends(Api.Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : friendships(r)) {
            int from = f.get("FromUserId").getAsInt(), to = f.get("ToUserId").getAsInt();
            if (f.get("Relation").getAsInt() == ACCEPTED && (from == r.userId() || to == r.userId())) {
                out.add(ProfileService.contact(r.state, r.state.user(from == r.userId() ? to : from)));
            }
        }
        return out;
    }

    private static List<JsonObject> search(Api.Req r, String name) {
        String term = r.q(name) == null ? "" : r.q(name).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : r.state.list("users", "users")) {
            JsonObject u = e.getAsJsonObject();
            String text = (u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString() + " " + u.get("Email").getAsString())
                    .toLowerCase(Locale.ROOT);
            if (u.get("Id").getAsInt() != r.userId() && text.contains(term)) out.add(ProfileService.contact(r.state, u));
        }
        return out;
    }

    private static JsonObject paged(Api.Req r, String page, String count, List<JsonObject> all) {
        return Api.obj("List", ProfileService.array(ProfileService.page(all, r.qi(page, 1), r.qi(count, 10))), "TotalCount", all.size());
    }
}
