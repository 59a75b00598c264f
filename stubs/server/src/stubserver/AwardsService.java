package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Stands in for the main API's AwardsService: a user's awards in a job, hiding them and their
 * comments (seed/social.json awards: Id, UserId, JobId, Title, Category, RefCode, PhotoUrl,
 * IsViewed, IsNotified, Hidden, FromUserId, Comment). Awards of one RefCode are one award earned
 * several times.
 */
final class AwardsService implements Api.Area {

    @Override
    public void register(Api api) {
        api.get("/AwardsService/getawardsbyuser/{token}", this::awards);
        // Hides every award of the code; only the user's own.
        api.post("/AwardsService/hideaward/{token}", r -> {
            if (r.qi("user", -1) != r.userId()) throw Api.error(403, "Award.NotOwner", "Only the user hides his awards");
            List<JsonObject> awards = ofCode(r, r.userId(), r.qi("job", -1), r.q("code"));
            awards.forEach(a -> a.addProperty("Hidden", true));
            return Api.result(!awards.isEmpty(), awards.isEmpty() ? "No award " + r.q("code") : "", awards.size());
        });
        // AwardDetails: the comments that came with each award of the code, newest first.
        api.get("/AwardsService/getawardsdetails/{token}", r -> {
            JsonArray comments = new JsonArray();
            for (JsonObject a : ofCode(r, ProfileService.user(r, "userId").get("Id").getAsInt(), r.qi("jobId", -1), r.q("refCode"))) {
                comments.add(Api.obj("DateCreated", a.get("Date"), "PersonalizedDescription", a.get("Comment"),
                        "FromUser", ProfileService.contact(r.state, r.state.user(a.get("FromUserId").getAsInt()))));
            }
            return Api.obj("AwardComments", comments);
        });
    }

    /**
     * The user's shown awards in the job, newest first, created after startDate when given.
     * isviewed=true / isnotified=true ask for the awards not viewed / not notified yet (the app
     * sends true for its FilterValue.False), false for the others. The user's own call may then
     * mark the awards it returns viewed and notified (updateIsViewed, updateIsNotified).
     */
    private Object awards(Api.Req r) {
        int userId = ProfileService.user(r, "userid").get("Id").getAsInt(), jobId = r.qi("jobId", -1);
        List<JsonObject> all = ProfileService.rows(r.state, "awards", userId, jobId);
        all.removeIf(a -> a.get("Hidden").getAsBoolean());
        List<JsonObject> awards = new java.util.ArrayList<>(all);
        LocalDateTime since = ProfileService.gmtDate(r, "startDate");
        awards.removeIf(a -> since != null && !LocalDateTime.parse(a.get("Date").getAsString()).isAfter(since)
                || r.q("isviewed") != null && a.get("IsViewed").getAsBoolean() == Boolean.parseBoolean(r.q("isviewed"))
                || r.q("isnotified") != null && a.get("IsNotified").getAsBoolean() == Boolean.parseBoolean(r.q("isnotified")));
        awards = ProfileService.page(awards, r.qi("page", 1), r.qi("pagecount", 100));
        JsonArray out = new JsonArray();
        for (JsonObject a : awards) {
            // PhotoUrl is a whole address (the app loads it as it is): the image store's, on this server.
            out.add(Api.obj("Id", a.get("Id"), "AwardTitle", a.get("Title"),
                    "PhotoUrl", "http://" + r.headers.getFirst("Host") + "/images/" + a.get("PhotoUrl").getAsString(),
                    "CategoryName", a.get("Category"), "RefCode", a.get("RefCode"), "CreatedDate", a.get("Date"),
                    "IsViewed", a.get("IsViewed"), "IsNotified", a.get("IsNotified"),
                    "TotalCount", all.stream().filter(o -> o.get("RefCode").equals(a.get("RefCode"))).count(),
                    "FromUser", ProfileService.contact(r.state, r.state.user(a.get("FromUserId").getAsInt()))));
        }
        if (userId == r.userId()) {
            for (JsonObject a : awards) {
                if ("true".equalsIgnoreCase(r.q("updateIsViewed"))) a.addProperty("IsViewed", true);
                if ("true".equalsIgnoreCase(r.q("updateIsNotified"))) a.addProperty("IsNotified", true);
            }
        }
        return out;
    }

    private static List<JsonObject> ofCode(Api.Req r, int userId, int jobId, String code) {
        List<JsonObject> awards = ProfileService.rows(r.state, "awards", userId, jobId);
        awards.removeIf(a -> a.get("Hidden").getAsBoolean() || !a.get("RefCode").getAsString().equals(code));
        return awards;
    }
}
