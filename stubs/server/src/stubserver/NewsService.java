package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Stands in for the main API's NewsService: the home feed (news/v2), the older feed's news list,
 * posting, likes, voters, comments and deletes, and the upload of a post's photos
 * (UtilService/UploadImageToS3TempRepository, kept in the image store). Data: seed/news.json,
 * posts (Id, OwnerId, Message, Location, Private, LikerIds, Photos) and comments (Id, NewsId,
 * UserId, Comment, Location), each seeded with MinutesAgo, kept as Created (epoch ms).
 * A user sees the public posts and his own private ones, newest first.
 */
final class NewsService implements Api.Area {

    @Override
    public void register(Api api) {
        long now = System.currentTimeMillis();
        for (String list : List.of("posts", "comments")) {
            for (JsonElement e : api.state.list("news", list)) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("MinutesAgo")) o.addProperty("Created", now - o.remove("MinutesAgo").getAsLong() * 60000);
            }
        }
        api.get("/NewsService/news/v2/{token}", r -> Api.obj("list", page(r, feed(r, false), p -> post(r, p))));
        api.get("/NewsService/news/{token}", r -> {
            long since = r.q("startdate") == null ? 0 : millis(r.q("startdate"));
            List<JsonObject> posts = feed(r, "true".equals(r.q("p")));
            posts.removeIf(p -> p.get("Created").getAsLong() < since);
            return Api.obj("List", page(r, posts, p -> oldPost(r, p)));
        });
        api.post("/NewsService/news/a/v2/{token}", r -> add(r, r.jsonObject(), "message", "isPrivate", "location"));
        api.post("/NewsService/news/a/{token}", r -> add(r, r.jsonObject(), "Message", "Private", "Location"));
        api.post("/UtilService/UploadImageToS3TempRepository/{token}", r -> {
            if (r.body.length == 0) throw Api.error(400, "Request.InvalidBody", "No photo");
            String key = "news/" + r.userId() + "-" + r.state.newId() + ".jpg";
            r.state.images.put(key, r.body);
            return key;
        });
        api.post("/NewsService/news/like/{token}", r -> {
            JsonObject p = visiblePost(r, r.qi("newsfeed", -1));
            JsonArray likers = p.getAsJsonArray("LikerIds");
            boolean like = Boolean.parseBoolean(r.q("like"));
            if (like == Api.has(likers, r.userId())) {
                return Api.result(false, like ? "Already liked" : "Not liked", p.get("Id").getAsInt());
            }
            if (like) likers.add(r.userId());
            else likers.remove(Api.GSON.toJsonTree(r.userId()));
            return Api.result(true, "", p.get("Id").getAsInt());
        });
        api.delete("/NewsService/news/d/{token}", r -> {
            JsonObject p = visiblePost(r, r.qi("newsfeed", -1));
            if (p.get("OwnerId").getAsInt() != r.userId()) {
                throw Api.error(403, "News.NotOwner", "Only the author can delete post " + p.get("Id"));
            }
            r.state.list("news", "posts").remove(p);
            for (JsonObject c : comments(r.state, p)) r.state.list("news", "comments").remove(c);
            return Api.result(true, "", p.get("Id").getAsInt());
        });
        api.get("/NewsService/news/voters/detailed/{token}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement id : visiblePost(r, r.qi("newsfeed", -1)).getAsJsonArray("LikerIds")) {
                out.add(contact(r.state, id.getAsInt()));
            }
            return out;
        });
        api.get("/NewsService/news/voters/{token}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement id : visiblePost(r, r.qi("newsfeed", -1)).getAsJsonArray("LikerIds")) {
                JsonObject u = r.state.user(id.getAsInt());
                out.add(Api.obj("Key", id, "Value", u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString()));
            }
            return out;
        });
        api.get("/NewsService/news/comments/{token}", r -> {
            JsonObject p = visiblePost(r, r.qi("newsfeed", -1));
            long since = r.q("newerthan") == null || r.q("newerthan").isEmpty() ? 0 : millis(r.q("newerthan"));
            List<JsonObject> comments = comments(r.state, p);
            comments.removeIf(c -> c.get("Created").getAsLong() < since);
            comments.sort(Comparator.comparingLong(c -> c.get("Created").getAsLong()));
            return Api.obj("List", page(r, comments, c -> comment(r.state, c)));
        });
        api.post("/NewsService/news/comments/a/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject p = visiblePost(r, body.has("NewsId") ? body.get("NewsId").getAsInt() : -1);
            String text = Api.str(body, "Comment");
            if (text == null || text.trim().isEmpty()) throw Api.error(400, "News.EmptyComment", "The comment is empty");
            int id = r.state.newId();
            r.state.list("news", "comments").add(Api.obj("Id", id, "NewsId", p.get("Id"), "UserId", r.userId(),
                    "Comment", text, "Location", body.get("Location"), "Created", System.currentTimeMillis()));
            return Api.result(true, "", id);
        });
        api.delete("/NewsService/news/comments/d/{token}", r -> {
            JsonObject c = Api.byId(r.state.list("news", "comments"), r.qi("comment", -1));
            if (c == null) throw Api.error(404, "News.CommentNotFound", "No comment " + r.q("comment"));
            if (c.get("UserId").getAsInt() != r.userId()) {
                throw Api.error(403, "News.NotOwner", "Only the author can delete comment " + c.get("Id"));
            }
            r.state.list("news", "comments").remove(c);
            return Api.result(true, "", c.get("Id").getAsInt());
        });
    }

    /** The posts the caller may see (with p=true his private ones only), newest first. */
    private static List<JsonObject> feed(Api.Req r, boolean privateOnly) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : r.state.list("news", "posts")) {
            JsonObject p = e.getAsJsonObject();
            boolean mine = p.get("OwnerId").getAsInt() == r.userId(), priv = p.get("Private").getAsBoolean();
            if (privateOnly ? priv && mine : !priv || mine) out.add(p);
        }
        out.sort(Comparator.comparingLong((JsonObject p) -> p.get("Created").getAsLong()).reversed());
        return out;
    }

    private static JsonObject visiblePost(Api.Req r, int id) {
        JsonObject p = Api.byId(r.state.list("news", "posts"), id);
        if (p == null || p.get("Private").getAsBoolean() && p.get("OwnerId").getAsInt() != r.userId()) {
            throw Api.error(404, "News.NotFound", "No news post " + id);
        }
        return p;
    }

    /** Page "page" (from 1) of "count" items. */
    private static JsonArray page(Api.Req r, List<JsonObject> items, Function<JsonObject, JsonElement> render) {
        int page = r.qi("page", 1), count = r.qi("count", 10);
        if (page < 1 || count < 1) throw Api.error(400, "RequestParameter.InvalidValue", "page and count start at 1");
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(items.size(), page * count); i++) out.add(render.apply(items.get(i)));
        return out;
    }

    /**
     * A new post from a body in either form (the names of its message, private flag and location
     * given); photos come as dataDefinition entries {key: "Photo", value: image key}.
     */
    private static Object add(Api.Req r, JsonObject body, String messageName, String privateName, String locationName) {
        String message = Api.str(body, messageName);
        JsonArray photos = new JsonArray();
        if (body.has("dataDefinition") && body.get("dataDefinition").isJsonArray()) {
            for (JsonElement d : body.getAsJsonArray("dataDefinition")) {
                String key = Api.str(d.getAsJsonObject(), "value");
                if (!r.state.images.containsKey(key)) throw Api.error(400, "News.PhotoNotFound", "No uploaded photo " + key);
                photos.add(key);
            }
        }
        if ((message == null || message.trim().isEmpty()) && photos.isEmpty()) {
            throw Api.error(400, "News.EmptyPost", "The post has no message and no photo");
        }
        int id = r.state.newId();
        r.state.list("news", "posts").add(Api.obj("Id", id, "OwnerId", r.userId(), "Message", message,
                "Location", body.get(locationName), "Private", body.has(privateName) && body.get(privateName).getAsBoolean(),
                "LikerIds", new JsonArray(), "Photos", photos, "Created", System.currentTimeMillis()));
        return Api.result(true, "", id);
    }

    private static List<JsonObject> comments(State s, JsonObject post) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("news", "comments")) {
            if (e.getAsJsonObject().get("NewsId").equals(post.get("Id"))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The message with the post's photos, served from this server's image store. */
    private static String html(Api.Req r, JsonObject p) {
        StringBuilder html = new StringBuilder(p.get("Message").isJsonNull() ? "" : p.get("Message").getAsString());
        if (p.has("Photos")) {
            for (JsonElement key : p.getAsJsonArray("Photos")) {
                html.append("<img src=\"http://").append(r.headers.getFirst("Host")).append("/images/").append(key.getAsString()).append("\"/>");
            }
        }
        return html.toString();
    }

    /** A home-feed post (NewsPostRedesign): lower camel case, createdDate in seconds. */
    private static JsonObject post(Api.Req r, JsonObject p) {
        JsonObject u = r.state.user(p.get("OwnerId").getAsInt());
        JsonObject owner = Api.obj("id", u.get("Id"), "email", u.get("Email"), "firstName", u.get("FirstName"),
                "lastName", u.get("LastName"), "activeCompanyId", u.get("CompanyId"), "amazonPhoto", u.get("Photo"), "isActive", true);
        return Api.obj("id", p.get("Id"), "owner", owner, "message", html(r, p), "location", p.get("Location"),
                "createdDate", p.get("Created").getAsLong() / 1000, "likesCount", p.getAsJsonArray("LikerIds").size(),
                "commentsCount", comments(r.state, p).size(), "isUserLiked", Api.has(p.getAsJsonArray("LikerIds"), r.userId()),
                "isPrivate", p.get("Private"));
    }

    /** An older-feed post (NewsPost): upper camel case, CreatedDate as text. */
    private static JsonObject oldPost(Api.Req r, JsonObject p) {
        return Api.obj("Id", p.get("Id"), "Owner", contact(r.state, p.get("OwnerId").getAsInt()),
                "CreatedDate", date(p.get("Created").getAsLong()), "Message", html(r, p), "Location", p.get("Location"),
                "LikesCount", p.getAsJsonArray("LikerIds").size(), "CommentsCount", comments(r.state, p).size(),
                "IsUserLiked", Api.has(p.getAsJsonArray("LikerIds"), r.userId()), "IsPrivate", p.get("Private"));
    }

    private static JsonObject comment(State s, JsonObject c) {
        return Api.obj("Id", c.get("Id"), "NewsId", c.get("NewsId"), "Comment", c.get("Comment"),
                "DateCreated", date(c.get("Created").getAsLong()), "User", contact(s, c.get("UserId").getAsInt()),
                "Location", c.get("Location"));
    }

    /** A user as the app's UserContact reads it. */
    static JsonObject contact(State s, int id) {
        JsonObject u = s.user(id);
        return Api.obj("Id", u.get("Id"), "Email", u.get("Email"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName"),
                "ActiveCompanyId", u.get("CompanyId"), "AmazonPhoto", u.get("Photo"), "JobTitle", u.get("JobTitle"));
    }

    /** Epoch ms as the server writes dates: UTC, "yyyy-MM-ddTHH:mm:ssZ". */
    static String date(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** A date the app sends: UTC, "yyyy-MM-ddTHH:mm:ss". */
    private static long millis(String date) {
        try {
            return LocalDateTime.parse(date.trim()).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw Api.error(400, "RequestParameter.InvalidValue", "Not a date: " + date);
        }
    }
}
