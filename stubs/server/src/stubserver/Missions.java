package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * The team missions of the stand-in server (seed/missions.json): flights, missions with their
 * members and tasks, gates (the airport locations of seed/audits.json, with their beacons) and the
 * cabin items of the airplanes (those of seed/audits.json), as the app's Mission, Flight,
 * TeamMissionMember and UserTask read them. The seed gives times as minutes from the server's start; they are made
 * dates when the server starts.
 */
final class Missions {

    static final String AREA = "missions";
    /** The app's Mission.Status values of a pause event. */
    static final int RESUMED = 40, PAUSED = 41;
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private Missions() {
    }

    /** Turns the seed's minute offsets into dates and gives each member their position's tasks. */
    static void materialize(State s) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (JsonElement e : s.list(AREA, "flights")) {
            JsonObject f = e.getAsJsonObject();
            f.addProperty("ArrivalDate", date(now.plus(f.get("ArriveIn").getAsLong(), ChronoUnit.MINUTES)));
            f.addProperty("DepartureDate", date(now.plus(f.get("DepartIn").getAsLong(), ChronoUnit.MINUTES)));
        }
        for (JsonElement e : s.list(AREA, "missions")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("CreatedDate", date(now.minus(1, ChronoUnit.HOURS)));
            if (m.has("StartIn")) m.addProperty("StartDate", date(now.plus(m.get("StartIn").getAsLong(), ChronoUnit.MINUTES)));
            if (!m.has("AllottedTime")) m.addProperty("AllottedTime", 4 * 3600);
            m.add("NormalTime", m.get("AllottedTime"));
            if (!m.has("JobId")) m.addProperty("JobId", 1);
            m.add("GateId", flight(s, m).get("GateId"));
            // Not accepted yet: no airplane nor variant picked.
            boolean open = m.get("TypeId").isJsonNull() && !m.has("Type");
            m.add("TailId", open ? JsonNull.INSTANCE : flight(s, m).get("TailId"));
            m.addProperty("Variant", open ? null : "default");
            JsonArray members = new JsonArray();
            for (JsonElement id : m.getAsJsonArray("Members")) members.add(newMember(s, m, id.getAsInt(), members.size() + 1));
            m.add("Members", members);
            // "Done": how many tasks each member finished, in half of their time, since the start.
            for (int d = 0; m.has("Done") && d < m.get("Done").getAsInt(); d++) {
                for (JsonElement mem : members) {
                    JsonObject t = mem.getAsJsonObject().getAsJsonArray("Tasks").get(d).getAsJsonObject();
                    Instant begin = parse(Api.str(m, "StartDate")).plusSeconds(d * t.get("AllottedTime").getAsLong() / 2);
                    t.addProperty("StartDate", date(begin));
                    t.addProperty("EndDate", date(begin.plusSeconds(t.get("AllottedTime").getAsLong() / 2)));
                    t.add("AwardedXp", t.get("XP"));
                    t.addProperty("SpeedScore", 1.0);
                }
            }
            m.add("Pauses", new JsonArray());
        }
        for (JsonElement e : s.list(AREA, "otherItems")) {
            JsonObject i = e.getAsJsonObject();
            i.addProperty("ReportedDate", date(now.minus(i.get("MinutesAgo").getAsLong(), ChronoUnit.MINUTES)));
        }
        for (JsonElement e : s.list(AREA, "notes")) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("CreatedDate", date(now.minus(n.get("MinutesAgo").getAsLong(), ChronoUnit.MINUTES)));
        }
    }

    /** A member at a position (1 = A ...) with the tasks of that position, or of position B past the seeded ones. */
    static JsonObject newMember(State s, JsonObject m, int userId, int position) {
        JsonObject tasks = s.area(AREA).getAsJsonObject("tasks");
        String name = s.list(AREA, "positions").get(position).getAsString();
        if (m.has("Plans") && m.getAsJsonObject("Plans").has(name)) name = m.getAsJsonObject("Plans").get(name).getAsString();
        JsonArray plan = tasks.has(name) ? tasks.getAsJsonArray(name) : tasks.getAsJsonArray("B");
        JsonArray out = new JsonArray();
        int missionId = m.get("Id").getAsInt();
        for (int i = 0; i < plan.size(); i++) {
            JsonObject p = plan.get(i).getAsJsonObject();
            int missionTaskId = missionId * 100 + position * 10 + i;
            JsonObject t = Api.obj("Id", missionTaskId, "TaskId", missionTaskId + 1000000, "TaskTypeId", p.get("TaskTypeId"),
                    "Items", p.get("Items"), "TaskOrder", i + 1, "AllottedTime", 3 * 3600, "XP", 10 * (i + 1),
                    "IsSecuritySearch", p.has("IsSecuritySearch"), "StartDate", null, "EndDate", null);
            out.add(t);
        }
        // MembershipStatus as the app reads it: 0 the team's own member, 1 joined from another team, 2 left.
        return Api.obj("UserId", userId, "PositionId", position, "MembershipStatus", 0, "ConfirmedStartDate", null,
                "LastUploadDate", null, "Tasks", out);
    }

    static String date(Instant t) {
        return FORMAT.format(t.atOffset(ZoneOffset.UTC));
    }

    static String now() {
        return date(Instant.now());
    }

    /** A date the app sent: with a zone as given, without one in this machine's zone (the app's). */
    static Instant parse(String d) {
        if (d == null || d.isEmpty()) return null;
        String t = d.trim().replace(' ', 'T');
        try {
            if (t.endsWith("Z") || t.matches(".*[+-]\\d\\d:?\\d\\d$")) return java.time.OffsetDateTime.parse(t.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant();
            return LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant();
        } catch (RuntimeException e) {
            throw Api.error(400, "RequestParameter.InvalidValue", "Not a date: " + d);
        }
    }

    // Look-ups

    static JsonObject mission(State s, int id) {
        return Api.byId(s.list(AREA, "missions"), id);
    }

    /** The mission named by a query value, 404 with the app's MissionNotFound code when unknown or deleted. */
    static JsonObject mission(Api.Req r, String param) {
        JsonObject m = mission(r.state, r.qi(param, -1));
        if (m == null || "Deleted".equals(Api.str(m, "Status"))) {
            throw Api.error(404, "Mission.NotFound", "No mission " + r.q(param));
        }
        return m;
    }

    static JsonObject flight(State s, JsonObject m) {
        return Api.byId(s.list(AREA, "flights"), m.get("FlightId").getAsInt());
    }

    static JsonObject gate(State s, int id) {
        return Api.byId(s.list(AREA, "gates"), id);
    }

    /** An airplane (tail number), from the fleet of seed/audits.json shared with the audit stand-ins. */
    static JsonObject tail(State s, int id) {
        return Api.byId(s.list("audits", "tails"), id);
    }

    static int airport(State s, JsonObject m) {
        return gate(s, flight(s, m).get("GateId").getAsInt()).get("AirportId").getAsInt();
    }

    static JsonObject member(JsonObject m, int userId) {
        for (JsonElement e : m.getAsJsonArray("Members")) {
            if (e.getAsJsonObject().get("UserId").getAsInt() == userId) return e.getAsJsonObject();
        }
        return null;
    }

    /** Whether the user is a member who hasn't left. */
    static boolean isActiveMember(JsonObject m, int userId) {
        JsonObject mem = member(m, userId);
        return mem != null && mem.get("MembershipStatus").getAsInt() != 2;
    }

    static boolean isLead(JsonObject m, int userId) {
        return !m.get("LeadId").isJsonNull() && m.get("LeadId").getAsInt() == userId;
    }

    /** The lead of the mission, 403 for anyone else. */
    static void requireLead(Api.Req r, JsonObject m) {
        if (!isLead(m, r.userId())) throw Api.error(403, "Team.UserDoesNotHaveLeadPosition", "Only the mission's lead may do this");
    }

    static JsonObject task(JsonObject m, int missionTaskId) {
        for (JsonElement mem : m.getAsJsonArray("Members")) {
            for (JsonElement t : mem.getAsJsonObject().getAsJsonArray("Tasks")) {
                if (t.getAsJsonObject().get("Id").getAsInt() == missionTaskId) return t.getAsJsonObject();
            }
        }
        return null;
    }

    // Rendering, as the app reads it

    static JsonObject airplaneModel(State s, JsonObject tail) {
        JsonObject model = Api.byId(s.list("audits", "airplaneModels"), tail.get("ModelId").getAsInt());
        return Api.obj("Id", model.get("Id"), "Code", model.get("Code"), "BodyType", model.get("BodyType"));
    }

    static JsonObject tailJson(State s, JsonObject tail) {
        JsonObject t = Api.obj("Id", tail.get("Id"), "Code", tail.get("Code"), "AirplaneId", tail.get("AirplaneId"),
                "RegistrationCode", tail.get("Code"), "AirplaneName", tail.get("AirplaneName"), "DiagramUrl", tail.get("DiagramUrl"));
        t.add("Model", airplaneModel(s, tail));
        return t;
    }

    static JsonObject gateJson(JsonObject g) {
        return Api.obj("Id", g.get("Id"), "Name", g.get("Name"), "QrCode", g.get("QrCode"), "Terminal", g.get("Terminal"),
                "BeaconUuid", g.get("BeaconUuid"));
    }

    /** The gate's beacon, as the LocationDevice the app matches a scanned beacon against. */
    static JsonArray beacons(JsonObject g) {
        JsonArray out = new JsonArray();
        out.add(Api.obj("Id", g.get("Id"), "BeaconUuid", g.get("BeaconUuid"), "Description", g.get("Name"),
                "BeaconMajor", g.get("Major"), "BeaconMinor", g.get("Minor"), "AirportLocation", gateJson(g)));
        return out;
    }

    static JsonObject flightJson(State s, JsonObject f, String missionStatus) {
        JsonObject tail = tail(s, f.get("TailId").getAsInt());
        JsonObject gate = gate(s, f.get("GateId").getAsInt());
        JsonObject airport = Api.byId(s.list("reference", "airports"), gate.get("AirportId").getAsInt());
        int sas = missionStatus == null ? -1 : "Placeholder".equals(missionStatus) ? 0
                : "Completed".equals(missionStatus) || "Audited".equals(missionStatus) ? 8 : 1;
        return Api.obj("Id", f.get("Id"), "CreatedDate", f.get("ArrivalDate"), "SasStatus", sas, "IsAutomatic", false,
                "ArrivingSegId", f.get("In"), "ArrivingSegNumber", f.get("In"), "DepartingSegId", f.get("Out"),
                "DepartingSegNumber", f.get("Out"), "ArrivalDate", f.get("ArrivalDate"), "DepartureDate", f.get("DepartureDate"),
                "ArrivingSegAirport", airport, "DepartingSegAirport", airport, "AirplaneModel", airplaneModel(s, tail),
                "AirplaneTailNumber", tailJson(s, tail),
                "Airline", Api.byId(s.list("reference", "airlines"), f.get("AirlineId").getAsInt()),
                "ScheduleReferences", Api.GSON.toJsonTree(new Object[] {Api.obj("ScheduleReference", 1,
                        "CurrentLocation", gateJson(gate), "ArrivalAlert", false, "DepartureAlert", false, "IsAudited", false)}));
    }

    static JsonObject userContact(State s, JsonElement userId) {
        if (userId == null || userId.isJsonNull()) return null;
        JsonObject u = s.user(userId.getAsInt());
        return Api.obj("Id", u.get("Id"), "Email", u.get("Email"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName"),
                "AmazonPhoto", u.get("Photo"));
    }

    /** The mission as the list calls return it; with full, also the members and their tasks, the items and the pauses. */
    static JsonObject json(State s, JsonObject m, int viewer, boolean full) {
        String status = Api.str(m, "Status");
        JsonObject f = flight(s, m);
        JsonElement typeId = m.get("TypeId");
        JsonObject type = m.has("Type") ? m.getAsJsonObject("Type")
                : typeId.isJsonNull() ? null : Api.byId(s.list("reference", "missionTypes"), typeId.getAsInt());
        JsonObject me = member(m, viewer);
        JsonObject o = Api.obj("Id", m.get("Id"), "MissionId", type == null ? 0 : type.get("Id"), "JobId", m.get("JobId"),
                "Name", type == null ? "Mission" : type.get("Name"), "Status", status,
                "TimeUsed", 0, "AllottedTime", m.get("AllottedTime"), "NormalAllottedTime", m.get("NormalTime"),
                "CreatedDate", m.get("CreatedDate"), "AssignedDate", m.get("CreatedDate"), "FinishCleaningDate", finish(s, m),
                "StartDate", m.get("StartDate"), "PausedDate", m.get("PausedDate"), "ResumedDate", m.get("ResumedDate"),
                "CompletedDate", m.get("CompletedDate"), "StandByTime", 0, "ScheduleReference", 1,
                "Flight", flightJson(s, f, status),
                "MissionType", type == null ? null : Api.obj("Id", type.get("Id"), "Name", type.get("Name"), "Code", type.get("Code")),
                "TeamMissionType", type == null ? null : Api.obj("Id", type.get("Id"), "Name", type.get("Name"), "Code", type.get("Code")),
                "AirplaneTailNumber", m.get("TailId").isJsonNull() ? null : tailJson(s, tail(s, m.get("TailId").getAsInt())),
                "AirportLocation", m.get("GateId").isJsonNull() ? null : gateJson(gate(s, m.get("GateId").getAsInt())),
                "HasOtherLocationThanSchedule", m.has("OtherLocation"),
                "Lead", userContact(s, m.get("LeadId")),
                "Variant", m.get("Variant").isJsonNull() ? null : variantJson(s, Api.str(m, "Variant")),
                "AllTasksCompleted", false, "MembershipStatus", me == null ? 0 : me.get("MembershipStatus"),
                "TailScanRequiredOnStart", false, "TailScanRequiredOnComplete", false,
                "AutoCompleteOnLeadLastTaskCompletion", m.has("AutoComplete"), "SafetyCard", m.has("SafetyCard"),
                "DisableCheatingPrevention", false, "HasDynamicDuration", false, "ShouldPauseDurationAdjustTaskPlannedDates", true, "TaskViewMode", m.has("TaskViewMode") ? m.get("TaskViewMode") : 1, "AllowCompleteTaskNonsequential", false,
                "LocationDeviceDto", m.get("GateId").isJsonNull() ? null : beacons(gate(s, m.get("GateId").getAsInt())),
                "Questions", s.list(AREA, "questions"), "QuestionAnswerTypes", s.list(AREA, "answerTypes"));
        if (full) {
            JsonArray members = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("Members")) members.add(memberJson(s, m, e.getAsJsonObject()));
            o.add("Members", members);
            JsonArray items = new JsonArray();
            for (JsonElement e : s.list(AREA, "items")) items.add(itemJson(e.getAsJsonObject(), 0));
            o.add("Locations", items);
            o.add("MissionOtherClasses", s.list(AREA, "otherClasses"));
            JsonArray pauses = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("Pauses")) pauses.add(e);
            o.add("PausesHistory", pauses);
        }
        return o;
    }

    /**
     * When the cleaning is due: for a started mission its start, plus its allotted time, plus the
     * time it was paused; before the start, the flight's departure.
     */
    static String finish(State s, JsonObject m) {
        Instant start = parse(Api.str(m, "StartDate"));
        if (start == null) return Api.str(flight(s, m), "DepartureDate");
        long paused = 0;
        Instant pausedAt = null;
        for (JsonElement e : m.getAsJsonArray("Pauses")) {
            JsonObject p = e.getAsJsonObject();
            Instant at = parse(Api.str(p, "OccurredDate"));
            if (p.get("Status").getAsInt() == PAUSED) {
                pausedAt = at;
            } else if (pausedAt != null) {
                paused += ChronoUnit.SECONDS.between(pausedAt, at);
                pausedAt = null;
            }
        }
        if (pausedAt != null) paused += ChronoUnit.SECONDS.between(pausedAt, Instant.now());
        return date(start.plusSeconds(m.get("AllottedTime").getAsLong() + paused));
    }

    static JsonObject variantJson(State s, String code) {
        for (JsonElement e : s.list(AREA, "variants")) {
            if (e.getAsJsonObject().get("Code").getAsString().equals(code)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A TeamMissionMember: the team member and their tasks. */
    static JsonObject memberJson(State s, JsonObject m, JsonObject mem) {
        JsonObject u = s.user(mem.get("UserId").getAsInt());
        int position = mem.get("PositionId").getAsInt();
        JsonArray tasks = new JsonArray();
        for (JsonElement t : mem.getAsJsonArray("Tasks")) tasks.add(taskJson(s, t.getAsJsonObject(), u.get("Id").getAsInt()));
        boolean confirmed = !mem.get("ConfirmedStartDate").isJsonNull();
        return Api.obj("UserId", u.get("Id"), "Id", u.get("CompanyUserId"), "FirstName", u.get("FirstName"),
                "LastName", u.get("LastName"), "Email", u.get("Email"), "AmazonPhoto", u.get("Photo"),
                "JobTitle", u.get("JobTitle"), "AirportId", u.get("AirportId"),
                "CurrentPositionId", position, "CurrentPositionName", s.list(AREA, "positions").get(position),
                "IsTeamMissionLead", isLead(m, u.get("Id").getAsInt()), "IsActive", true,
                "MembershipStatus", mem.get("MembershipStatus"), "ConfirmedStartDate", mem.get("ConfirmedStartDate"),
                "LastUploadDate", mem.get("LastUploadDate"), "ConfirmStartStatus", confirmed,
                "DownloadDataStatus", confirmed, "HasActiveSession", s.sessions.containsValue(u.get("Id").getAsInt()),
                "Tasks", tasks);
    }

    /** A UserTask: Id is the mission task, TaskId the user's task. */
    static JsonObject taskJson(State s, JsonObject t, int userId) {
        JsonObject type = Api.byId(s.list("reference", "taskTypes"), t.get("TaskTypeId").getAsInt());
        JsonArray locations = new JsonArray();
        int order = 0;
        for (JsonElement id : t.getAsJsonArray("Items")) {
            locations.add(itemJson(Api.byId(s.list(AREA, "items"), id.getAsInt()), ++order));
        }
        return Api.obj("Id", t.get("Id"), "TaskId", t.get("TaskId"), "Name", type.get("Name"), "Description", type.get("Description"),
                "TaskTypeId", type.get("Id"), "XP", t.get("XP"), "AllottedTime", t.get("AllottedTime"), "UsedTime", 0,
                "StartDate", t.get("StartDate"), "EndDate", t.get("EndDate"), "TaskOrder", t.get("TaskOrder"),
                "IsSecuritySearch", t.get("IsSecuritySearch"), "UserId", userId, "TaskTypePhoto", type.get("TaskPhoto"),
                "TaskTypeIconUrlBlack", type.get("IconUrlBlack"), "TaskTypeIconUrlBlue", type.get("IconUrlBlue"),
                "TaskLocations", locations);
    }

    /** An airplane item as a mission location (PlaneRowLocation) and as an AirplaneItemLocation. */
    static JsonObject itemJson(JsonObject i, int order) {
        return Api.obj("Id", i.get("Id"), "AirplaneItemId", i.get("Id"), "RowNumber", i.get("Row"), "Name", i.get("Name"),
                "Letter", i.get("Name"), "Type", i.get("Type"), "TypeName", i.get("TypeName"), "SectionId", i.get("SectionId"),
                "SectionName", i.get("SectionName"), "X", i.get("X"), "Y", i.get("Y"), "Width", 15, "Height", 15,
                "TaskOrder", order, "IsStartLocation", order == 1, "Dimensions", i.get("Dimensions"));
    }
}
