package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the chat server (/api/v4: sign-in, channel posts, members, viewed marks; its
 * websocket is ChatSocket) and the channel service beside it (/api/v1: a user's channels with
 * unread counts, the chat users, new direct or group channels). Data: seed/chat.json, the chat
 * password, teamId, users (chat id -> app user), channels (channelId, displayName,
 * mattermostType D or P, members), posts (seeded with MinutesAgo, kept as create_at) and
 * viewed (chat user -> channel -> time last viewed, seeded in minutes ago). Every call but the
 * sign-in needs "Authorization: Bearer <token>" with the Token header the sign-in answered.
 */
final class ChatServer implements Api.Area {

    @Override
    public void register(Api api) {
        long now = System.currentTimeMillis();
        for (JsonElement e : api.state.list("chat", "posts")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("MinutesAgo")) o.addProperty("create_at", now - o.remove("MinutesAgo").getAsLong() * 60000);
        }
        for (Map.Entry<String, JsonElement> u : viewed(api.state).entrySet()) {
            for (Map.Entry<String, JsonElement> c : u.getValue().getAsJsonObject().entrySet()) {
                c.setValue(Api.GSON.toJsonTree(now - c.getValue().getAsLong() * 60000));
            }
        }
        api.post("/api/v4/users/login", this::login);
        api.post("/api/v4/users/logout", r -> {
            sessions(r.state).remove(token(r));
            return Api.obj("status", "OK");
        });
        api.get("/api/v4/channels/{channel}/posts", r -> {
            JsonObject c = channel(r, r.var("channel"));
            int page = r.qi("page", 0), limit = r.qi("limit", 60);
            List<JsonObject> posts = posts(r.state, c);
            JsonArray order = new JsonArray();
            JsonObject byId = new JsonObject();
            for (int i = page * limit; i >= 0 && i < Math.min(posts.size(), (page + 1) * limit); i++) {
                order.add(posts.get(i).get("id"));
                byId.add(posts.get(i).get("id").getAsString(), posts.get(i));
            }
            return Api.obj("order", order, "posts", byId);
        });
        api.post("/api/v4/posts", r -> {
            JsonObject body = r.jsonObject();
            JsonObject c = channel(r, Api.str(body, "channel_id"));
            String message = Api.str(body, "message");
            if (message == null || message.trim().isEmpty()) throw Api.error(400, "api.post.empty", "The message is empty");
            JsonObject post = Api.obj("id", UUID.randomUUID().toString().replace("-", ""), "create_at", System.currentTimeMillis(),
                    "user_id", me(r), "channel_id", c.get("channelId"), "message", message, "type", "");
            r.state.list("chat", "posts").add(post);
            viewed(r.state, me(r)).addProperty(c.get("channelId").getAsString(), post.get("create_at").getAsLong());
            ChatSocket.broadcast(r.state, c.getAsJsonArray("members"), event(r.state, "posted", c, post));
            return post;
        });
        api.delete("/api/v4/posts/{post}", r -> {
            JsonObject post = null;
            for (JsonElement e : r.state.list("chat", "posts")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(r.var("post"))) post = e.getAsJsonObject();
            }
            if (post == null) throw Api.error(404, "app.post.get.app_error", "No post " + r.var("post"));
            JsonObject c = channel(r, post.get("channel_id").getAsString());
            if (!post.get("user_id").getAsString().equals(me(r))) {
                throw Api.error(403, "api.context.permissions.app_error", "Only the author can delete post " + r.var("post"));
            }
            r.state.list("chat", "posts").remove(post);
            ChatSocket.broadcast(r.state, c.getAsJsonArray("members"), event(r.state, "post_deleted", c, post));
            return post;
        });
        api.post("/api/v4/channels/{channel}/members", r -> {
            JsonObject c = channel(r, r.var("channel"));
            String user = Api.str(r.jsonObject(), "user_id");
            if (!"P".equals(Api.str(c, "mattermostType"))) {
                throw Api.error(400, "api.channel.add_user.to.channel.failed", "Members are added to group channels only");
            }
            if (chatUser(r.state, user) == null) throw Api.error(404, "app.user.missing_account", "No chat user " + user);
            if (!in(c.getAsJsonArray("members"), user)) c.getAsJsonArray("members").add(user);
            return Api.obj("channel_id", c.get("channelId"), "user_id", user);
        });
        api.post("/api/v4/channels/members/{user}/view", r -> {
            if (!r.var("user").equals(me(r))) throw Api.error(403, "api.context.permissions.app_error", "Not your view mark");
            JsonObject c = channel(r, Api.str(r.jsonObject(), "channel_id"));
            viewed(r.state, me(r)).addProperty(c.get("channelId").getAsString(), System.currentTimeMillis());
            return Api.obj("status", "OK");
        });

        api.get("/api/v1/user_channels", r -> {
            String me = caller(r, r.q("userId"));
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("chat", "channels")) {
                if (in(e.getAsJsonObject().getAsJsonArray("members"), me)) out.add(channelView(r.state, e.getAsJsonObject(), me));
            }
            return Api.obj("teamId", r.state.area("chat").get("teamId"), "channels", out);
        });
        api.get("/api/v1/user_channels/{id}", r -> channelView(r.state, channel(r, r.var("id")), caller(r, r.q("userId"))));
        api.get("/api/v1/users", r -> {
            me(r);
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("chat", "users")) out.add(member(r.state, e.getAsJsonObject()));
            return out;
        });
        api.get("/api/v1/user_channels/{caller}/by_members", r -> {
            String me = caller(r, r.var("caller"));
            Set<String> wanted = new HashSet<>();
            for (JsonElement id : Api.GSON.fromJson(r.q("members"), JsonArray.class)) wanted.add(id.getAsString());
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("chat", "channels")) {
                if (wanted.equals(members(e.getAsJsonObject()))) out.add(channelView(r.state, e.getAsJsonObject(), me));
            }
            return out;
        });
        api.post("/api/v1/user_channels", r -> {
            JsonObject body = r.jsonObject();
            String me = caller(r, Api.str(body, "creatorMMId"));
            if (!sessions(r.state).has(Api.str(body, "creatorMMToken"))) throw Api.error(401, "api.context.session_expired.app_error", "Bad creator token");
            JsonArray members = new JsonArray();
            members.add(me);
            for (JsonElement id : body.getAsJsonArray("participatingUserIds")) {
                if (chatUser(r.state, id.getAsString()) == null) throw Api.error(404, "app.user.missing_account", "No chat user " + id);
                if (!in(members, id.getAsString())) members.add(id);
            }
            if (members.size() < 2) throw Api.error(400, "api.channel.create_group.bad_size", "A channel needs another member");
            String type = members.size() == 2 ? "D" : "P";
            Set<String> wanted = new HashSet<>();
            for (JsonElement id : members) wanted.add(id.getAsString());
            if (type.equals("D")) {
                for (JsonElement e : r.state.list("chat", "channels")) {
                    JsonObject c = e.getAsJsonObject();
                    if ("D".equals(Api.str(c, "mattermostType")) && wanted.equals(members(c))) return channelView(r.state, c, me);
                }
            }
            StringBuilder name = new StringBuilder();
            for (JsonElement id : members) {
                JsonObject u = r.state.user(chatUser(r.state, id.getAsString()).get("userId").getAsInt());
                name.append(name.length() == 0 ? "" : ", ").append(u.get("FirstName").getAsString());
            }
            JsonObject c = Api.obj("channelId", "ch" + r.state.newId(), "displayName", type.equals("D") ? "" : name.toString(),
                    "mattermostType", type, "members", members);
            r.state.list("chat", "channels").add(c);
            return channelView(r.state, c, me);
        });
    }

    /** Checks the app user's e-mail and the chat password; the token comes in the Token header. */
    private Object login(Api.Req r) {
        JsonObject body = r.jsonObject();
        JsonObject u = Api.str(body, "login_id") == null ? null : r.state.userByEmail(Api.str(body, "login_id"));
        JsonObject chatUser = null;
        for (JsonElement e : r.state.list("chat", "users")) {
            if (u != null && e.getAsJsonObject().get("userId").equals(u.get("Id"))) chatUser = e.getAsJsonObject();
        }
        if (chatUser == null || !r.state.area("chat").get("password").getAsString().equals(Api.str(body, "password"))) {
            throw Api.error(401, "api.user.login.invalid_credentials_email_username", "Wrong login or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions(r.state).addProperty(token, chatUser.get("id").getAsString());
        JsonObject out = Api.obj("id", chatUser.get("id"), "email", u.get("Email"), "first_name", u.get("FirstName"),
                "last_name", u.get("LastName"));
        return new Api.Reply(out).header("Token", token);
    }

    private static JsonObject sessions(State s) {
        if (!s.area("chat").has("sessions")) s.area("chat").add("sessions", new JsonObject());
        return s.area("chat").getAsJsonObject("sessions");
    }

    private static String token(Api.Req r) {
        String auth = r.headers.getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    /** The chat user of a bearer token, or null. */
    static String user(State s, String token) {
        return token != null && sessions(s).has(token) ? sessions(s).get(token).getAsString() : null;
    }

    /** The caller's chat user id; 401 without a live token. */
    private static String me(Api.Req r) {
        String me = user(r.state, token(r));
        if (me == null) throw Api.error(401, "api.context.session_expired.app_error", "Invalid or expired session");
        return me;
    }

    /** The caller, who must be the user the request names. */
    private static String caller(Api.Req r, String named) {
        String me = me(r);
        if (!me.equals(named)) throw Api.error(403, "api.context.permissions.app_error", "Not your channels: " + named);
        return me;
    }

    /** A channel the caller is a member of; 404 otherwise. */
    private static JsonObject channel(Api.Req r, String id) {
        String me = me(r);
        for (JsonElement e : r.state.list("chat", "channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("channelId").getAsString().equals(id) && in(c.getAsJsonArray("members"), me)) return c;
        }
        throw Api.error(404, "store.sql_channel.get.existing.app_error", "No channel " + id);
    }

    /** Whether a JSON array of strings holds s. */
    static boolean in(JsonArray a, String s) {
        return a.contains(new JsonPrimitive(s));
    }

    private static Set<String> members(JsonObject c) {
        Set<String> out = new HashSet<>();
        for (JsonElement id : c.getAsJsonArray("members")) out.add(id.getAsString());
        return out;
    }

    static JsonObject chatUser(State s, String id) {
        for (JsonElement e : s.list("chat", "users")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A channel's posts, newest first. */
    private static List<JsonObject> posts(State s, JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("chat", "posts")) {
            if (e.getAsJsonObject().get("channel_id").equals(c.get("channelId"))) out.add(e.getAsJsonObject());
        }
        out.sort(Comparator.comparingLong((JsonObject p) -> p.get("create_at").getAsLong()).reversed());
        return out;
    }

    private static JsonObject viewed(State s) {
        if (!s.area("chat").has("viewed")) s.area("chat").add("viewed", new JsonObject());
        return s.area("chat").getAsJsonObject("viewed");
    }

    private static JsonObject viewed(State s, String user) {
        if (!viewed(s).has(user)) viewed(s).add(user, new JsonObject());
        return viewed(s).getAsJsonObject(user);
    }

    /** A channel as the channel service sends it to a member: with his count of posts unseen. */
    private static JsonObject channelView(State s, JsonObject c, String me) {
        JsonElement seen = viewed(s, me).get(c.get("channelId").getAsString());
        int unread = 0;
        for (JsonObject p : posts(s, c)) {
            if (!p.get("user_id").getAsString().equals(me) && (seen == null || p.get("create_at").getAsLong() > seen.getAsLong())) unread++;
        }
        JsonObject out = c.deepCopy();
        out.addProperty("unreadCount", unread);
        return out;
    }

    /** A chat user as the app's ChannelMember reads it. */
    private static JsonObject member(State s, JsonObject chatUser) {
        JsonObject u = s.user(chatUser.get("userId").getAsInt());
        JsonObject airport = Api.byId(s.list("reference", "airports"), u.get("AirportId").getAsInt());
        return Api.obj("mattermostId", chatUser.get("id"), "email", u.get("Email"), "firstName", u.get("FirstName"),
                "lastName", u.get("LastName"), "avatarUrl", u.get("Photo"), "location", airport.get("Code"),
                "company", s.company().get("Name"), "jobTitle", u.get("JobTitle"));
    }

    /** A websocket event about a post, as the chat server sends it. */
    private static JsonObject event(State s, String name, JsonObject c, JsonObject post) {
        JsonObject sender = s.user(chatUser(s, post.get("user_id").getAsString()).get("userId").getAsInt());
        JsonObject data = Api.obj("channel_display_name", c.get("displayName"), "channel_name", c.get("channelId"),
                "channel_type", c.get("mattermostType"), "post", post.toString(),
                "sender_name", sender.get("FirstName").getAsString() + " " + sender.get("LastName").getAsString(),
                "team_id", s.area("chat").get("teamId"));
        return Api.obj("event", name, "data", data, "broadcast", Api.obj("channel_id", c.get("channelId")));
    }
}
