package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Stands in for the main API's ProfileService (experience, company profile, stat and item history),
 * the certifications (UserService/getairlinecertification) and a past mission's scorecard
 * (for MissionService/scoreboardhistory). Data: seed/social.json, the missions each user finished
 * (scores as fractions, XP, tasks), the items reported in them, the XP levels and the
 * certifications; rows seeded with DaysAgo get a Date (local time, as the app sends its dates) at
 * start. The shared helpers of the social calls (a user as the app's contact models read it,
 * dates, paging) are here too.
 */
final class ProfileService implements Api.Area {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public void register(Api api) {
        LocalDateTime now = LocalDateTime.now().minusSeconds(1);
        for (String list : List.of("missions", "items", "awards", "friendships", "calls")) {
            for (JsonElement e : api.state.list("social", list)) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("DaysAgo")) o.addProperty("Date", DATE.format(now.minusDays(o.remove("DaysAgo").getAsLong())));
            }
        }
        // Items carry their mission's date.
        for (JsonElement e : api.state.list("social", "items")) {
            JsonObject item = e.getAsJsonObject();
            item.add("Date", mission(api.state, item.get("MissionId").getAsInt()).get("Date"));
        }
        api.get("/ProfileService/experience/{token}", this::experience);
        api.get("/ProfileService/companyuserprofile/{token}", r -> contact(r.state, user(r, "userid")));
        api.get("/ProfileService/usermetrichistory/{token}", this::metricHistory);
        api.get("/ProfileService/usermissionotheritemshistory/v132/{token}", this::itemHistory);
        api.get("/UserService/getairlinecertification/{token}", r -> {
            int userId = user(r, "userId").get("Id").getAsInt();
            JsonArray out = new JsonArray();
            for (JsonObject c : rows(r.state, "certifications", userId, -1)) {
                out.add(Api.obj("Id", c.get("Id"), "Name", c.get("Name"), "Photo", c.get("Photo"),
                        "Airline", Api.byId(r.state.list("reference", "airlines"), c.get("AirlineId").getAsInt())));
            }
            return out;
        });
    }

    // Helpers shared by the social stand-ins

    /** The user named by query parameter name (the caller when absent); 400 for an unknown one. */
    static JsonObject user(Api.Req r, String name) {
        JsonObject u = r.state.user(r.qi(name, r.userId()));
        if (u == null) throw Api.error(400, "User.NotFound", "No user " + r.q(name));
        return u;
    }

    /**
     * A user as the app's contact models read him: UserContact, CompanyUserContact and
     * CompanyUserProfile (by JSON keys and by Gson names), online as the Firebase tree says.
     */
    static JsonObject contact(State s, JsonObject u) {
        JsonObject company = s.company();
        JsonObject airport = Api.byId(s.list("reference", "airports"), u.get("AirportId").getAsInt());
        JsonElement loggedIn = node(s, "users", u.get("Id").getAsString(), "loggedIn");
        JsonElement phone = s.area("social").getAsJsonObject("phones").get(u.get("Id").getAsString());
        return Api.obj("Id", u.get("Id"), "Email", u.get("Email"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName"),
                "ActiveCompanyId", company.get("Id"), "AmazonPhoto", u.get("Photo"),
                "IsOnline", loggedIn != null && loggedIn.isJsonPrimitive() && loggedIn.getAsBoolean(),
                "CompanyName", company.get("Name"), "JobTitle", u.get("JobTitle"), "PhoneNumber", phone,
                "AirportCode", airport.get("Code"), "CurrentAirportCode", airport.get("Code"),
                "Company", Api.obj("Id", company.get("Id"), "Name", company.get("Name"), "ShortName", company.get("ShortName"),
                        "IsActive", company.get("IsActive"), "LogoUri", company.get("Logo"), "CompanyLogo", company.get("Logo")),
                "CurrentAirport", airport, "Airport", airport);
    }

    static JsonElement node(State s, String... path) {
        JsonElement n = s.area("firebase");
        for (String p : path) n = n != null && n.isJsonObject() ? n.getAsJsonObject().get(p) : null;
        return n;
    }

    /** A date the app sent in local time (an optional trailing zone ignored); 400 when it isn't one. */
    static LocalDateTime date(Api.Req r, String name) {
        String v = r.q(name);
        if (v == null || v.isEmpty()) return null;
        try {
            return LocalDateTime.parse(v.trim().replaceAll("(\\.\\d+)?(Z|[+-]\\d\\d:?\\d\\d)$", ""));
        } catch (DateTimeParseException e) {
            throw Api.error(400, "RequestParameter.InvalidValue", name + " is not a date: " + v);
        }
    }

    /** A date the app sent in GMT, as local time. */
    static LocalDateTime gmtDate(Api.Req r, String name) {
        LocalDateTime d = date(r, name);
        return d == null ? null : LocalDateTime.ofInstant(d.toInstant(ZoneOffset.UTC), ZoneId.systemDefault());
    }

    static boolean within(JsonObject row, LocalDateTime from, LocalDateTime to) {
        LocalDateTime d = LocalDateTime.parse(row.get("Date").getAsString());
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    /** The rows of a list of the user (and job, unless -1), newest first when dated. */
    static List<JsonObject> rows(State s, String list, int userId, int jobId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.list("social", list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("UserId").getAsInt() == userId && (jobId < 0 || o.get("JobId").getAsInt() == jobId)) out.add(o);
        }
        if (!out.isEmpty() && out.get(0).has("Date")) out.sort(Comparator.comparing((JsonObject o) -> o.get("Date").getAsString()).reversed());
        return out;
    }

    /** Page page (from 1) of size count. */
    static <T> List<T> page(List<T> all, int page, int count) {
        if (page < 1 || count < 1) return new ArrayList<>();
        int from = Math.min((page - 1) * count, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + count, all.size())));
    }

    static JsonArray array(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    static double average(List<JsonObject> rows, ToDoubleFunction<JsonObject> f) {
        return rows.stream().mapToDouble(f).average().orElse(Double.NaN);
    }

    static JsonObject mission(State s, int id) {
        for (JsonElement e : s.list("social", "missions")) {
            if (e.getAsJsonObject().get("MissionId").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** The mission's columns the history rows share (airline, aircraft, mission type). */
    static JsonObject missionInfo(State s, JsonObject m) {
        JsonObject airline = Api.byId(s.list("reference", "airlines"), m.get("AirlineId").getAsInt());
        JsonObject type = Api.byId(s.list("reference", "missionTypes"), m.get("MissionTypeId").getAsInt());
        return Api.obj("MissionId", m.get("MissionId"), "UserId", m.get("UserId"), "MissionTypeId", type.get("Id"),
                "MissionTypeCode", type.get("Code"), "MissionTypeName", type.get("Name"), "AirlineId", airline.get("Id"),
                "AirlineCode", airline.get("ShortName"), "AirlineLogoUri", airline.get("Logo"),
                "AirplaneTailId", m.get("AirplaneTailId"), "AirplaneTailCode", m.get("AirplaneTailCode"),
                "AircraftTypeCode", m.get("AircraftTypeCode"));
    }

    // ProfileService

    /**
     * ProfileExperience: career figures from all the user's missions in the job, the period's
     * averages (fractions) and XP from those between startDate and endDate (all when absent); a
     * figure with no mission behind it is left out (the app reads it as NaN).
     */
    private Object experience(Api.Req r) {
        JsonObject u = user(r, "userId");
        int jobId = r.qi("job", -1);
        JsonObject userJob = null;
        for (JsonElement e : u.getAsJsonArray("Jobs")) {
            if (e.getAsJsonObject().get("JobId").getAsInt() == jobId) userJob = e.getAsJsonObject();
        }
        if (userJob == null) throw Api.error(400, "User.JobNotFound", "The user has no job " + jobId);
        int id = u.get("Id").getAsInt();
        List<JsonObject> career = rows(r.state, "missions", id, jobId);
        LocalDateTime from = date(r, "startDate"), to = date(r, "endDate");
        List<JsonObject> period = new ArrayList<>(career);
        period.removeIf(m -> !within(m, from, to));
        List<JsonObject> last90 = new ArrayList<>(career);
        last90.removeIf(m -> !within(m, LocalDateTime.now().minusDays(90), null));
        int xp = career.stream().mapToInt(m -> m.get("Xp").getAsInt()).sum();
        JsonArray levels = r.state.area("social").getAsJsonArray("levels");
        int level = 0;
        while (level + 1 < levels.size() && levels.get(level + 1).getAsJsonObject().get("MinXp").getAsInt() <= xp) level++;
        JsonObject current = levels.get(level).getAsJsonObject();
        JsonObject next = levels.get(Math.min(level + 1, levels.size() - 1)).getAsJsonObject();
        JsonObject job = Api.byId(r.state.list("company", "jobs"), jobId);
        List<JsonObject> items = rows(r.state, "items", id, jobId);
        JsonObject out = Api.obj("UserJobId", userJob.get("Id"), "JobId", jobId, "JobName", job.get("Name"), "JobTitle", u.get("JobTitle"),
                "CareerMissionsCount", career.size(), "CareerXP", xp, "CurrentXPLevel", current.get("Level"),
                "CurrentXPLevelMin", current.get("MinXp"), "CurrentXPLevelMax", next.get("MinXp"), "NextXpLevelMin", next.get("MinXp"),
                "NextLevelEntryRating", next.get("EntryRating"), "MissionsCountPeriod", period.size(),
                "MOLostFoundCount", items.stream().filter(i -> category(r.state, i, "MOC#1")).count(),
                "MOMaintenanceCount", items.stream().filter(i -> category(r.state, i, "MOC#2")).count(),
                "MOSecurityCount", items.stream().filter(i -> category(r.state, i, "MOC#3")).count());
        if (!last90.isEmpty()) out.addProperty("OverallPerformanceRating", average(last90, m -> m.get("Engagement").getAsDouble()));
        if (!period.isEmpty()) {
            out.addProperty("EngagementScore", average(period, m -> m.get("Engagement").getAsDouble()));
            out.addProperty("QualityScore", average(period, m -> m.get("Quality").getAsDouble()));
            out.addProperty("SpeedScore", average(period, m -> m.get("Speed").getAsDouble()));
            out.addProperty("EngagementXp", period.stream().mapToInt(m -> m.get("Xp").getAsInt()).sum());
        }
        return out;
    }

    /** Whether the item is of the mission-other class of the code (seed/missions.json otherClasses). */
    private static boolean category(State s, JsonObject item, String refCode) {
        for (JsonElement e : s.list("missions", "otherClasses")) {
            JsonObject c = e.getAsJsonObject();
            if (refCode.equals(Api.str(c, "refCode"))) return c.get("id").getAsInt() == item.get("Category").getAsInt();
        }
        return false;
    }

    /**
     * StatsMetricData: one row per mission of the user in the job and range (newest first), the
     * metric's value (1 engagement, 2 quality, 3 speed, 4 XP, 5 audits: the audit's quality);
     * threshold (a percent) keeps the rows below it. OverallMetricValue is the rows' average (XP:
     * their sum), over all pages.
     */
    private Object metricHistory(Api.Req r) {
        int userId = user(r, "userid").get("Id").getAsInt();
        String field;
        switch (r.qi("metric", -1)) {
            case 1: field = "Engagement"; break;
            case 2: case 5: field = "Quality"; break;
            case 3: field = "Speed"; break;
            case 4: field = "Xp"; break;
            default: throw Api.error(400, "RequestParameter.InvalidValue", "No metric " + r.q("metric"));
        }
        List<JsonObject> missions = rows(r.state, "missions", userId, r.qi("job", -1));
        LocalDateTime from = date(r, "startDate"), to = date(r, "endDate");
        int threshold = r.qi("threshold", Integer.MAX_VALUE);
        missions.removeIf(m -> !within(m, from, to) || !field.equals("Xp") && m.get(field).getAsDouble() * 100 >= threshold);
        double overall = field.equals("Xp") ? missions.stream().mapToDouble(m -> m.get("Xp").getAsDouble()).sum()
                : average(missions, m -> m.get(field).getAsDouble());
        JsonArray values = new JsonArray();
        for (JsonObject m : page(missions, r.qi("page", 1), r.qi("pageCount", 20))) {
            JsonObject v = missionInfo(r.state, m);
            v.add("CompletedDate", m.get("Date"));
            v.add("MetricValue", m.get(field));
            v.addProperty("AuditSasId", m.has("AuditSasId") ? m.get("AuditSasId").getAsInt() : 0);
            values.add(v);
        }
        JsonObject out = Api.obj("Values", values);
        if (!missions.isEmpty()) out.addProperty("OverallMetricValue", overall);
        return out;
    }

    /** ItemHistoryData: the items of one category the user reported in the job and range, newest first. */
    private Object itemHistory(Api.Req r) {
        int userId = user(r, "userid").get("Id").getAsInt(), category = r.qi("category", -1);
        List<JsonObject> items = rows(r.state, "items", userId, r.qi("job", -1));
        LocalDateTime from = date(r, "startDate"), to = date(r, "endDate");
        items.removeIf(i -> i.get("Category").getAsInt() != category || !within(i, from, to));
        JsonArray values = new JsonArray();
        for (JsonObject i : page(items, r.qi("page", 1), r.qi("pageCount", 20))) {
            JsonObject m = mission(r.state, i.get("MissionId").getAsInt());
            JsonObject v = missionInfo(r.state, m);
            v.add("AircraftTypeId", m.get("AirplaneTailId"));
            v.add("MissionOtherId", i.get("MissionOtherId"));
            v.add("ItemCategory", i.get("Category"));
            v.add("ItemType", i.get("ItemType"));
            v.add("ItemTypeName", i.get("ItemTypeName"));
            v.add("Description", i.get("Description"));
            v.add("ItemImage", i.get("Image"));
            v.add("XpEarned", i.get("XpEarned"));
            v.add("ReportedDate", i.get("Date"));
            values.add(v);
        }
        return Api.obj("total", items.size(), "Values", values);
    }

    /**
     * NewScorecard of one past mission of the user: the mission, the XP of its tasks and of the
     * items reported in it, speed and engagement as percents; an empty body when the user has none.
     * MissionService's scoreboardhistory hands the missions it doesn't hold to this.
     */
    static Object scorecard(Api.Req r) {
        JsonObject u = user(r, "userid");
        JsonObject m = mission(r.state, r.qi("teamMissionId", -1));
        if (m == null || m.get("UserId").getAsInt() != u.get("Id").getAsInt()) return null;
        JsonObject info = missionInfo(r.state, m);
        JsonArray tasks = new JsonArray();
        for (JsonElement e : r.state.list("social", "tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("MissionId").getAsInt() != m.get("MissionId").getAsInt()) continue;
            JsonObject type = Api.byId(r.state.list("reference", "taskTypes"), t.get("TaskId").getAsInt());
            tasks.add(Api.obj("TaskId", t.get("TaskId"), "TaskName", type.get("Name"), "Photo", type.get("TaskPhoto"),
                    "AwardedXp", t.get("Xp"), "SpeedScore", t.get("Speed")));
        }
        JsonArray others = new JsonArray();
        for (JsonElement e : r.state.list("social", "items")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("MissionId").equals(m.get("MissionId"))) others.add(Api.obj("CategoryId", i.get("Category"), "XP", i.get("XpEarned")));
        }
        LocalDateTime end = LocalDateTime.parse(m.get("Date").getAsString());
        JsonObject airport = Api.byId(r.state.list("reference", "airports"), u.get("AirportId").getAsInt());
        return Api.obj("MissionId", m.get("MissionId"), "UserId", u.get("Id"),
                "UserName", u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString(), "Photo", u.get("Photo"),
                "Airport", airport.get("Code"), "AirlineCode", info.get("AirlineCode"), "AirlineLogoUri", info.get("AirlineLogoUri"),
                "Date", m.get("Date"), "StartDate", DATE.format(end.minusSeconds(m.get("TimeUsed").getAsInt())), "EndDate", m.get("Date"),
                "MissionType", info.get("MissionTypeName"), "MissionVariant", m.get("Variant"),
                "AircraftType", m.get("AircraftTypeCode"), "AircraftTailNumber", m.get("AirplaneTailCode"),
                "TimeUsed", m.get("TimeUsed"), "EarnedXp", m.get("Xp"), "Speed", Math.round(m.get("Speed").getAsDouble() * 100),
                "EngagementScore", Math.round(m.get("Engagement").getAsDouble() * 100), "Tasks", tasks, "OtherItems", others);
    }
}
