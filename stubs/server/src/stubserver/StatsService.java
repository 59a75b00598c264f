package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the main API's StatsService: the leaderboard of a job at an airport since a date,
 * from the missions and items of seed/social.json. Ranked are the users of the job based at the
 * airport who finished a mission in the period; speed and quality are averages (fractions), XP
 * and items sums.
 */
final class StatsService implements Api.Area {

    /** The top types by the app's StatsTopType ordinal (sent as top = ordinal + 1). */
    private static final String[] STATS = {"Xp", "Speed", "Quality", "Items"};

    @Override
    public void register(Api api) {
        api.get("/StatsService/leaderboardheader/{token}", this::header);
        api.get("/StatsService/leaderboardtop/{token}", this::top);
    }

    /** Each ranked user's figures: the user and the four stats. */
    private static List<JsonObject> figures(Api.Req r) {
        int job = r.qi("jobid", -1), airport = r.qi("airport", -1);
        LocalDateTime since = ProfileService.gmtDate(r, "startDate");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : r.state.list("users", "users")) {
            JsonObject u = e.getAsJsonObject();
            boolean hasJob = false;
            for (JsonElement j : u.getAsJsonArray("Jobs")) hasJob |= j.getAsJsonObject().get("JobId").getAsInt() == job;
            if (!hasJob || u.get("AirportId").getAsInt() != airport) continue;
            int id = u.get("Id").getAsInt();
            List<JsonObject> missions = ProfileService.rows(r.state, "missions", id, job);
            missions.removeIf(m -> !ProfileService.within(m, since, null));
            if (missions.isEmpty()) continue;
            List<JsonObject> items = ProfileService.rows(r.state, "items", id, job);
            items.removeIf(i -> !ProfileService.within(i, since, null));
            JsonObject f = Api.obj("User", u, "Xp", missions.stream().mapToInt(m -> m.get("Xp").getAsInt()).sum(),
                    "Items", items.size());
            f.addProperty("Speed", ProfileService.average(missions, m -> m.get("Speed").getAsDouble()));
            f.addProperty("Quality", ProfileService.average(missions, m -> m.get("Quality").getAsDouble()));
            out.add(f);
        }
        return out;
    }

    private static double value(JsonObject f, String stat) {
        return f.get(stat).getAsDouble();
    }

    private static double max(List<JsonObject> fs, String stat) {
        return fs.stream().mapToDouble(f -> value(f, stat)).max().orElse(0);
    }

    private static double avg(List<JsonObject> fs, String stat) {
        return fs.stream().mapToDouble(f -> value(f, stat)).average().orElse(0);
    }

    /** HeaderData: the caller's figures, the best of each stat and the airport's totals and averages. */
    private Object header(Api.Req r) {
        List<JsonObject> fs = figures(r);
        JsonObject me = fs.stream().filter(f -> f.getAsJsonObject("User").get("Id").getAsInt() == r.userId()).findFirst()
                .orElse(Api.obj("Xp", 0, "Items", 0, "Speed", 0, "Quality", 0));
        JsonObject goals = r.state.area("social").getAsJsonObject("goals");
        return Api.obj("CompanyId", r.state.company().get("Id"), "AirportId", r.qi("airport", -1), "JobId", r.qi("jobid", -1),
                "UserSumXp", value(me, "Xp"), "UserAverageSpeedScore", value(me, "Speed"),
                "UserAverageQualityScore", value(me, "Quality"), "UserSumMissionOther", value(me, "Items"),
                "AirportTotalXp", fs.stream().mapToDouble(f -> value(f, "Xp")).sum(), "AirportAverageXp", avg(fs, "Xp"),
                "AirportAverageSpeedScore", avg(fs, "Speed"), "AirportAverageQualityScore", avg(fs, "Quality"),
                "AirportTotalMissionOther", fs.stream().mapToDouble(f -> value(f, "Items")).sum(),
                "AirportAverageMissionOther", avg(fs, "Items"),
                "UserMaxXp", max(fs, "Xp"), "UserMaxSpeedScore", max(fs, "Speed"), "UserMaxQualityScore", max(fs, "Quality"),
                "UserMaxMissionOther", max(fs, "Items"),
                "GoalSpeedScore", goals.get("GoalSpeedScore"), "GoalQualityScore", goals.get("GoalQualityScore"));
    }

    /**
     * [UserRanking] of one stat, best first: the ranks within siblingscount of refposition (of
     * the caller's own rank when absent, or of the top). TopRank is shared by equal values.
     */
    private Object top(Api.Req r) {
        int type = r.qi("top", 0) - 1;
        if (type < 0 || type >= STATS.length) throw Api.error(400, "RequestParameter.InvalidValue", "No top " + r.q("top"));
        String stat = STATS[type];
        List<JsonObject> fs = figures(r);
        fs.sort(Comparator.comparingDouble((JsonObject f) -> value(f, stat)).reversed());
        int center = r.qi("refposition", 0), siblings = r.qi("siblingscount", 0);
        for (int i = 0; center == 0 && i < fs.size(); i++) {
            if (fs.get(i).getAsJsonObject("User").get("Id").getAsInt() == r.userId()) center = i + 1;
        }
        if (center == 0) center = 1;
        JsonArray out = new JsonArray();
        int shown = 0;
        for (int i = 0; i < fs.size(); i++) {
            if (i == 0 || value(fs.get(i), stat) != value(fs.get(i - 1), stat)) shown = i + 1;
            if (Math.abs(i + 1 - center) > siblings) continue;
            JsonObject u = fs.get(i).getAsJsonObject("User");
            out.add(Api.obj("UserId", u.get("Id"), "PositionRank", i + 1, "TopRank", shown, "FirstName", u.get("FirstName"),
                    "LastName", u.get("LastName"), "StatValue", value(fs.get(i), stat), "Photo", u.get("Photo")));
        }
        return out;
    }
}
