package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Stands in for the main API's MissionService and MissionServiceCompressed (the latter served
 * plain) and the mission parts of ConfigurationService: the mission lists, a mission's details,
 * accept, arrive, start, tasks, pause, resume, complete, join and leave, notes, found items,
 * scorecards (seed/missions.json, see Missions).
 */
public final class MissionService implements Api.Area {

    private static final String M = "/MissionService/", MC = "/MissionServiceCompressed/";
    /** The fast time of a mission, in percent of its normal time. */
    private static final int FAST_PERCENT = 75;

    /**
     * Puts the missions area (missions, flights, teams, found items...) back as seeded, with dates
     * from now: one server serves a whole test run, and a test may want the seeded missions.
     */
    public static void reseed(State s) {
        Path seed = Path.of(System.getProperty("stubserver.seed", "stubs/server/seed"), Missions.AREA + ".json");
        try {
            JsonObject fresh = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (s) {
                s.areas.put(Missions.AREA, fresh);
                Missions.materialize(s);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void register(Api api) {
        Missions.materialize(api.state);
        // The caller's missions of the job at the airport: those they are a member of, and, for a
        // lead, the placeholders there; not completed or deleted ones.
        api.get(M + "teamMissions/workerPending/V4/{token}", r -> {
            int job = r.qi("jobs", -1), airport = r.qi("airportid", -1), me = r.userId();
            boolean lead = hasLeadRight(r.user, job);
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list(Missions.AREA, "missions")) {
                JsonObject m = e.getAsJsonObject();
                String status = Api.str(m, "Status");
                if (m.get("JobId").getAsInt() != job || Missions.airport(r.state, m) != airport
                        || "Deleted".equals(status) || "Completed".equals(status)) continue;
                if (Missions.isActiveMember(m, me) || lead && "Placeholder".equals(status)) out.add(Missions.json(r.state, m, me, false));
            }
            return out;
        });
        // The flights at the airport from offsetarrival minutes ago to offsetdep minutes ahead that
        // have another team's mission, a page at a time (PaginationResponse "list").
        api.get(M + "flights/allcompanyairportwithmissionsv2/{token}", r -> {
            int job = r.qi("job", -1), airport = r.qi("airport", -1), me = r.userId();
            int page = r.qi("p", 1), count = r.qi("pcount", 10);
            Instant from = Instant.now().minus(r.qi("offsetarrival", 180), ChronoUnit.MINUTES);
            Instant to = Instant.now().plus(r.qi("offsetdep", 480), ChronoUnit.MINUTES);
            JsonArray all = new JsonArray();
            for (JsonElement e : r.state.list(Missions.AREA, "missions")) {
                JsonObject m = e.getAsJsonObject(), f = Missions.flight(r.state, m);
                String status = Api.str(m, "Status");
                if (m.get("JobId").getAsInt() != job || Missions.airport(r.state, m) != airport
                        || "Deleted".equals(status) || "Placeholder".equals(status) || Missions.isActiveMember(m, me)) continue;
                Instant arrival = Missions.parse(Api.str(f, "ArrivalDate")), departure = Missions.parse(Api.str(f, "DepartureDate"));
                if (departure.isBefore(from) || arrival.isAfter(to)) continue;
                all.add(Missions.json(r.state, m, me, false));
            }
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) list.add(all.get(i));
            return Api.obj("list", list, "TotalCount", all.size());
        });
        api.get(MC + "teammission/currentmemberalldetails/v3/{token}", r -> details(r, false));
        api.get(MC + "teammission/alldetails/v3/{token}", r -> details(r, true));
        // Types 1 (fresh data downloaded) and 3 (first download after the start) confirm the
        // caller's download; the roster shows it.
        api.post(M + "teammission/confirmation/{token}", r -> {
            JsonObject m = Missions.mission(r, "teammission");
            JsonObject mem = Missions.member(m, r.userId());
            if (mem == null) throw Api.error(403, "TeamMissionMember.NotFound", "Not a member of the mission");
            mem.addProperty("LastUploadDate", Missions.now());
            if (r.qi("type", 1) == 3 && mem.get("ConfirmedStartDate").isJsonNull()) mem.addProperty("ConfirmedStartDate", Missions.now());
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        api.post(M + "teammission/confirmation/start/{sync}", r -> {
            JsonObject m = Missions.mission(r, "teammission");
            JsonObject mem = Missions.member(m, r.userId());
            if (mem == null) throw Api.error(403, "TeamMissionMember.NotFound", "Not a member of the mission");
            if (mem.get("ConfirmedStartDate").isJsonNull()) mem.addProperty("ConfirmedStartDate", Missions.now());
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // The airplane's items (AirplaneItemLocation); every seeded airplane has the same cabin.
        api.get("/ConfigurationService/airplane/{token}/items", r -> {
            if (Api.filter(r.state.list("audits", "tails"), t -> t.get("AirplaneId").getAsInt() == r.qi("airplaneid", -1)).isEmpty()) {
                throw Api.error(404, "RequestParameter.InvalidValue", "No airplane " + r.q("airplaneid"));
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list(Missions.AREA, "items")) out.add(Missions.itemJson(e.getAsJsonObject(), 0));
            return out;
        });
        api.get("/ConfigurationService/missionOtherClasses/{token}", r -> r.state.list(Missions.AREA, "otherClasses"));
        registerLeadCalls(api);
        registerFoundItems(api);
        registerLifecycle(api);
        registerNotesAndScores(api);
    }

    /** A lead's calls: assign a placeholder, accept, create, delete, and what accepting picks from. */
    private static void registerLeadCalls(Api api) {
        // The lead takes a placeholder for their team: the team's members join it, the lead first.
        api.post(M + "teamMissions/leadAssign/V3/{token}", r -> {
            JsonObject m = Missions.mission(r, "teamMission");
            int job = r.qi("job", -1);
            JsonObject team = TeamService.teamOf(r.state, r.userId(), job);
            if (!hasLeadRight(r.user, job) || team == null || team.get("LeadId").getAsInt() != r.userId()) {
                throw Api.error(403, "Team.UserDoesNotHaveLeadPosition", "Only a team's lead takes placeholders");
            }
            if (!"Placeholder".equals(Api.str(m, "Status"))) throw Api.error(409, "TeamMission.InvalidState", "The mission is " + Api.str(m, "Status"));
            m.addProperty("Status", "Assigned");
            m.addProperty("LeadId", r.userId());
            JsonArray members = new JsonArray();
            for (JsonElement id : team.getAsJsonArray("Members")) members.add(Missions.newMember(r.state, m, id.getAsInt(), members.size() + 1));
            m.add("Members", members);
            JsonObject out = Api.result(true, "", m.get("Id").getAsInt());
            out.add("Dto", Missions.json(r.state, m, r.userId(), false));
            return out;
        });
        // The lead accepts an assigned mission with its gate, airplane, type and variant.
        api.post(M + "acceptmission/v3/{token}", r -> {
            JsonObject m = Missions.mission(r, "teammissionid");
            Missions.requireLead(r, m);
            if (!"Assigned".equals(Api.str(m, "Status"))) throw Api.error(409, "TeamMission.MissionAlreadyAccepted", "The mission is " + Api.str(m, "Status"));
            accept(r, m, r.qi("tailnumberid", -1), r.qi("airportLocationId", -1), r.qi("missiontype", -1), r.q("variant"));
            return acceptResult(r.state, m);
        });
        // A mission made by the lead for a flight, for their team, and accepted at once.
        api.post(M + "createandacceptmission/v3/{token}", r -> {
            JsonObject body = r.jsonObject();
            int job = r.qi("job", -1);
            JsonObject f = Api.byId(r.state.list(Missions.AREA, "flights"), body.get("flightId").getAsInt());
            JsonObject team = TeamService.teamOf(r.state, r.userId(), job);
            if (f == null) throw Api.error(404, "Mission.NotFound", "No flight " + body.get("flightId"));
            if (!hasLeadRight(r.user, job) || team == null || team.get("LeadId").getAsInt() != r.userId()) {
                throw Api.error(403, "Team.UserDoesNotHaveLeadPosition", "Only a team's lead creates missions");
            }
            JsonObject m = Api.obj("Id", r.state.newId(), "FlightId", f.get("Id"), "TypeId", null, "Status", "Assigned",
                    "LeadId", r.userId(), "JobId", job, "AllottedTime", 3600, "NormalTime", 3600, "CreatedDate", Missions.now(), "Pauses", new JsonArray(),
                    "GateId", f.get("GateId"), "TailId", f.get("TailId"), "Variant", null, "Members", new JsonArray());
            for (JsonElement id : team.getAsJsonArray("Members")) {
                m.getAsJsonArray("Members").add(Missions.newMember(r.state, m, id.getAsInt(), m.getAsJsonArray("Members").size() + 1));
            }
            accept(r, m, body.get("tailNumberId").getAsInt(), body.get("airportLocationId").getAsInt(), body.get("missionTypeId").getAsInt(),
                    Api.str(body, "variantCode"));
            r.state.list(Missions.AREA, "missions").add(m);
            JsonObject out = acceptResult(r.state, m);
            out.add("TeamMission", Api.obj("Id", m.get("Id")));
            return out;
        });
        api.delete(M + "mission/delete/{token}", r -> {
            JsonObject m = Missions.mission(r, "teammissionid");
            Missions.requireLead(r, m);
            String status = Api.str(m, "Status");
            if ("Started".equals(status) || "Paused".equals(status) || "Completed".equals(status)) {
                throw Api.error(409, "TeamMission.InvalidState", "A " + status + " mission can't be deleted");
            }
            m.addProperty("Status", "Deleted");
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // The airline and aircraft of the caller's latest mission as lead, which creating a mission starts from.
        api.get("/TeamService/teammission/last/{token}", r -> {
            JsonObject last = null;
            for (JsonElement e : r.state.list(Missions.AREA, "missions")) {
                JsonObject m = e.getAsJsonObject();
                if (Missions.isLead(m, r.userId()) && !m.get("TailId").isJsonNull()) last = m;
            }
            if (last == null) return null;
            JsonObject f = Missions.flight(r.state, last);
            return Api.obj("Airline", Api.byId(r.state.list("reference", "airlines"), f.get("AirlineId").getAsInt()),
                    "AirplaneModel", Missions.airplaneModel(r.state, Missions.tail(r.state, last.get("TailId").getAsInt())));
        });
        // FutureFlightResponse: the flights at the airport of the airlines (a_b) and aircraft model
        // (and tail, when given) that have no mission yet, departing in the window (minutes).
        api.get(M + "flights/dispatchflightswithdeparture/v3/{token}", r -> {
            Instant from = Instant.now().minus(r.qi("offsetdepbef", 0), ChronoUnit.MINUTES);
            Instant to = Instant.now().plus(r.qi("offsetdep", 1080), ChronoUnit.MINUTES);
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list(Missions.AREA, "flights")) {
                JsonObject f = e.getAsJsonObject(), tail = Missions.tail(r.state, f.get("TailId").getAsInt());
                JsonObject gate = Missions.gate(r.state, f.get("GateId").getAsInt());
                Instant departure = Missions.parse(Api.str(f, "DepartureDate"));
                boolean taken = !Api.filter(r.state.list(Missions.AREA, "missions"), m -> m.get("FlightId").equals(f.get("Id"))
                        && !"Deleted".equals(Api.str(m, "Status"))).isEmpty();
                if (taken || gate.get("AirportId").getAsInt() != r.qi("airport", -1) || departure.isBefore(from) || departure.isAfter(to)
                        || !("_" + r.q("airlines") + "_").contains("_" + f.get("AirlineId").getAsInt() + "_")
                        || !Missions.airplaneModel(r.state, tail).get("Code").getAsString().equals(r.q("airplanemodelcode"))
                        || r.q("airplanetailcode") != null && !r.q("airplanetailcode").isEmpty() && !tail.get("Code").getAsString().equals(r.q("airplanetailcode"))) {
                    continue;
                }
                JsonObject airport = Api.byId(r.state.list("reference", "airports"), gate.get("AirportId").getAsInt());
                out.add(Api.obj("Id", f.get("Id"), "ArrivalFlightNumber", f.get("In"), "FlightNumber", f.get("Out"),
                        "ArrivalDate", f.get("ArrivalDate"), "DepartureDate", f.get("DepartureDate"), "UplineAirport", airport,
                        "DownlineAirport", airport, "ArrivalAirportLocation", Missions.gateJson(gate),
                        "AirplaneTailNumber", Missions.tailJson(r.state, tail), "ShouldSplitSegments", false,
                        "ScheduleReferences", Missions.flightJson(r.state, f, null).get("ScheduleReferences")));
            }
            return Api.obj("Deleted", false, "List", out);
        });
        // The job's mission types (every airline and aircraft takes them all).
        api.get("/ConfigurationService/missiontypes/airline/{token}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("reference", "missionTypes")) {
                JsonObject t = e.getAsJsonObject();
                if (Api.has(t.getAsJsonArray("JobIds"), r.qi("job", -1))) out.add(Api.obj("Id", t.get("Id"), "Name", t.get("Name"), "Code", t.get("Code")));
            }
            return out;
        });
        api.get(M + "missionavailablevariants/{token}", r -> {
            if (Api.byId(r.state.list("reference", "missionTypes"), r.qi("missiontype", -1)) == null) {
                throw Api.error(400, "RequestParameter.InvalidValue", "No mission type " + r.q("missiontype"));
            }
            return r.state.list(Missions.AREA, "variants");
        });
    }

    /** Sets what accepting picks; 400 for an airplane, gate, type or variant that doesn't exist. */
    private static void accept(Api.Req r, JsonObject m, int tail, int gate, int type, String variant) {
        if (Missions.tail(r.state, tail) == null || Missions.gate(r.state, gate) == null
                || Api.byId(r.state.list("reference", "missionTypes"), type) == null
                || variant != null && Missions.variantJson(r.state, variant) == null) {
            throw Api.error(400, "RequestParameter.InvalidValue", "Unknown airplane, gate, type or variant");
        }
        m.addProperty("TailId", tail);
        m.addProperty("GateId", gate);
        m.addProperty("TypeId", type);
        m.addProperty("Variant", variant == null ? "default" : variant);
        m.addProperty("Status", "Accepted");
        m.addProperty("AcceptedDate", Missions.now());
    }

    /** AcceptServerResult: the airplane accepted with, and the mission's time. */
    private static JsonObject acceptResult(State s, JsonObject m) {
        JsonObject tail = Missions.tail(s, m.get("TailId").getAsInt());
        JsonObject f = Missions.flight(s, m);
        JsonObject out = Api.result(true, "", m.get("Id").getAsInt());
        out.add("AirplaneConfiguration", Api.obj("Id", tail.get("AirplaneId"), "Name", tail.get("AirplaneName"), "Code", tail.get("Code"),
                "Airline", Api.byId(s.list("reference", "airlines"), f.get("AirlineId").getAsInt()),
                "Model", Missions.airplaneModel(s, tail), "TailNumber", Missions.tailJson(s, tail)));
        out.addProperty("TailScanRequiredOnStart", false);
        out.addProperty("TailScanRequiredOnComplete", false);
        out.add("AllotedTime", m.get("AllottedTime"));
        return out;
    }

    /** Found items: reported by members, recovered, edited or deleted by the lead; their photos. */
    private static void registerFoundItems(Api api) {
        // Operations: 1 report, 2 update, 3 delete, 4 recover; one result per item, by SyncId.
        api.post(M + "teammissionotheritems/update/{sync}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject op = e.getAsJsonObject();
                String error;
                int entity = 0;
                if (op.get("Operation").getAsInt() == 1) {
                    JsonObject m = Missions.mission(r.state, op.get("TeamMissionId").getAsInt());
                    JsonObject type = itemType(r.state, op.get("ItemType").getAsInt());
                    error = m == null ? "Mission.NotFound" : Missions.member(m, r.userId()) == null ? "TeamMissionMember.NotFound"
                            : type == null ? "RequestParameter.InvalidValue" : null;
                    if (error == null) {
                        entity = r.state.newId();
                        JsonObject c = otherClass(r.state, op.get("ItemType").getAsInt());
                        Instant at = Missions.parse(Api.str(op, "ReportedDate"));
                        r.state.list(Missions.AREA, "otherItems").add(Api.obj("Id", entity, "TeamMissionId", m.get("Id"),
                                "UserId", r.userId(), "ItemType", op.get("ItemType"), "ClassId", c.get("id"), "RefCode", c.get("refCode"),
                                "XP", type.get("xpPoints"), "PropertyValues", op.get("PropertyValues"), "HasPhoto", op.get("HasPhoto"),
                                "ScannedData", op.get("ScannedData"), "ReportedDate", Missions.date(at == null ? Instant.now() : at),
                                "IsRecovered", false, "IsDeleted", false, "SyncId", op.get("SyncId")));
                    }
                } else {
                    JsonObject item = Api.byId(r.state.list(Missions.AREA, "otherItems"), op.get("EntityId").getAsInt());
                    JsonObject m = item == null ? null : Missions.mission(r.state, item.get("TeamMissionId").getAsInt());
                    error = item == null ? "RequestParameter.InvalidValue" : !Missions.isLead(m, r.userId()) ? "Team.UserDoesNotHaveLeadPosition" : null;
                    if (error == null) {
                        entity = item.get("Id").getAsInt();
                        switch (op.get("Operation").getAsInt()) {
                            case 2 -> {
                                if (op.has("ItemType")) item.add("ItemType", op.get("ItemType"));
                                if (op.has("PropertyValues")) item.add("PropertyValues", op.get("PropertyValues"));
                            }
                            case 3 -> item.addProperty("IsDeleted", true);
                            case 4 -> {
                                item.addProperty("IsRecovered", true);
                                item.addProperty("RecoveredBy", r.userId());
                            }
                            default -> error = "Request.InvalidOperation";
                        }
                    }
                }
                out.add(Api.obj("Success", error == null, "SyncId", op.get("SyncId"), "EntityId", entity, "ErrorCode", error));
            }
            return out;
        });
        // The missions at the airport started in the last missionstartedoffset seconds, of the
        // caller's job, each with its items reported in the last itemsynchedoffset seconds and
        // not recovered nor deleted (MissionOthers).
        api.get(MC + "teammission/missionotheritemsrecentmissions/v3/{token}", r -> {
            Instant since = Instant.now().minusSeconds(r.qi("missionstartedoffset", 43200));
            Instant reportedSince = Instant.now().minusSeconds(r.qi("itemsynchedoffset", 43200));
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list(Missions.AREA, "missions")) {
                JsonObject m = e.getAsJsonObject();
                Instant start = Missions.parse(Api.str(m, "StartDate"));
                if (start == null || start.isBefore(since) || m.get("JobId").getAsInt() != r.qi("job", -1)
                        || Missions.airport(r.state, m) != r.qi("airport", -1)) continue;
                JsonArray items = new JsonArray();
                for (JsonElement i : r.state.list(Missions.AREA, "otherItems")) {
                    JsonObject item = i.getAsJsonObject();
                    if (item.get("TeamMissionId").equals(m.get("Id")) && !item.get("IsRecovered").getAsBoolean()
                            && !item.get("IsDeleted").getAsBoolean() && !Missions.parse(Api.str(item, "ReportedDate")).isBefore(reportedSince)) {
                        items.add(itemJson(r.state, m, item));
                    }
                }
                JsonObject o = Missions.json(r.state, m, r.userId(), false);
                o.add("MissionOthers", items);
                out.add(o);
            }
            return Api.obj("TeamMissions", out);
        });
        // An item's photo, as uploaded through the offline queue (image store "missionother/<id>.png").
        api.get("/UtilService/getmissionother/{token}", r -> {
            byte[] photo = r.state.images.get("missionother/" + r.qi("otheritemid", -1) + ".png");
            if (photo == null) throw Api.error(404, "RequestParameter.InvalidValue", "No photo of item " + r.q("otheritemid"));
            return photo;
        });
    }

    static JsonObject itemType(State s, int id) {
        JsonObject c = otherClass(s, id);
        if (c == null) return null;
        for (JsonElement t : c.getAsJsonArray("itemTypes")) if (t.getAsJsonObject().get("id").getAsInt() == id) return t.getAsJsonObject();
        return null;
    }

    /** The found-item class an item type belongs to. */
    static JsonObject otherClass(State s, int itemType) {
        for (JsonElement e : s.list(Missions.AREA, "otherClasses")) {
            for (JsonElement t : e.getAsJsonObject().getAsJsonArray("itemTypes")) {
                if (t.getAsJsonObject().get("id").getAsInt() == itemType) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A found item as MissionOtherItem reads it. */
    static JsonObject itemJson(State s, JsonObject m, JsonObject item) {
        JsonObject c = otherClass(s, item.get("ItemType").getAsInt());
        JsonObject member = Missions.member(m, item.get("UserId").getAsInt());
        JsonArray properties = new JsonArray();
        if (item.get("PropertyValues").isJsonArray()) properties = item.getAsJsonArray("PropertyValues");
        return Api.obj("Id", item.get("Id"), "Category", Api.obj("id", c.get("id"), "name", c.get("name"), "refCode", c.get("refCode"),
                        "description", c.get("description"), "buttonImageUrl", c.get("buttonImageUrl")),
                "ItemType", item.get("ItemType"), "Name", itemType(s, item.get("ItemType").getAsInt()).get("name"),
                "IsDeleted", item.get("IsDeleted"), "IsRecovered", item.get("IsRecovered"), "HasPhoto", item.get("HasPhoto"),
                "ReportedMember", member == null ? null : Missions.memberJson(s, m, member), "Properties", properties);
    }

    /** Start, tasks, pause, resume, complete, join, leave and the roster; the offline calls carry the sync token. */
    private static void registerLifecycle(Api api) {
        api.post(M + "teammission/start/{sync}", r -> {
            JsonObject m = Missions.mission(r, "teammission");
            Missions.requireLead(r, m);
            if (!"Arrived".equals(Api.str(m, "Status")) && !"Accepted".equals(Api.str(m, "Status"))) {
                throw Api.error(409, "TeamMission.InvalidState", "The mission is " + Api.str(m, "Status"));
            }
            Instant start = Missions.parse(Api.str(r.jsonObject(), "StartDate"));
            m.addProperty("Status", "Started");
            m.addProperty("StartDate", Missions.date(start == null ? Instant.now() : start));
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // Each completed task: its dates kept, XP awarded in full when done within its time, half after.
        api.post(M + "teammission/completetasks/v2/{sync}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                int missionId = c.get("TeamMissionId").getAsInt(), entity = c.get("EntityId").getAsInt();
                JsonObject m = Missions.mission(r.state, missionId);
                JsonObject mem = m == null ? null : Missions.member(m, r.userId());
                JsonObject t = m == null ? null : Missions.task(m, entity);
                String error = m == null ? "Mission.NotFound" : !"Started".equals(Api.str(m, "Status")) ? "TeamMission.InvalidState"
                        : t == null || mem == null || !mem.getAsJsonArray("Tasks").contains(t) ? "TeamMissionMember.NotFound" : null;
                if (error != null) {
                    out.add(Api.obj("Success", false, "EntityId", entity, "TeamMissionId", missionId, "ErrorCode", error));
                    continue;
                }
                Instant start = Missions.parse(Api.str(c, "StartDate")), end = Missions.parse(Api.str(c, "EndDate"));
                long used = Math.max(1, ChronoUnit.SECONDS.between(start, end)), allotted = t.get("AllottedTime").getAsLong();
                int xp = used <= allotted ? t.get("XP").getAsInt() : t.get("XP").getAsInt() / 2;
                double speed = Math.min(1.0, (double) allotted / used);
                t.addProperty("StartDate", Missions.date(start));
                t.addProperty("EndDate", Missions.date(end));
                t.addProperty("AwardedXp", xp);
                t.addProperty("SpeedScore", speed);
                // The lead's last task with the completion answers completes a mission set to complete so.
                if (c.has("CompleteTeamMission")) {
                    m.add("CompleteForm", c.get("CompleteTeamMission"));
                    if (m.has("AutoComplete") && Missions.isLead(m, r.userId())) {
                        m.addProperty("Status", "Completed");
                        m.addProperty("CompletedDate", Missions.date(end));
                    }
                }
                out.add(Api.obj("Success", true, "XpPoints", xp, "SpeedScore", speed, "EntityId", entity, "TeamMissionId", missionId,
                        "ErrorCode", null));
            }
            return out;
        });
        // The times the lead may give the mission: its normal time and the fast one (Adjustment 0, 1).
        api.get(M + "missiontimeconfig/{token}", r -> {
            JsonObject m = Missions.mission(r, "mission");
            int normal = m.get("NormalTime").getAsInt();
            JsonArray out = new JsonArray();
            out.add(Api.obj("MissionAllottedTime", normal, "Adjustment", 0));
            out.add(Api.obj("MissionAllottedTime", normal * FAST_PERCENT / 100, "Adjustment", 1));
            return out;
        });
        // adjustment: 0 normal, 1 fast, 2 the lead's own (userallottedtime seconds, at least a minute, at most the normal time).
        api.post(M + "missiontimeconfig/update/{token}", r -> {
            JsonObject m = Missions.mission(r, "mission");
            Missions.requireLead(r, m);
            int normal = m.get("NormalTime").getAsInt(), own = r.qi("userallottedtime", -1);
            int time = switch (r.qi("adjustment", -1)) {
                case 0 -> normal;
                case 1 -> normal * FAST_PERCENT / 100;
                case 2 -> own;
                default -> -1;
            };
            if (time < 60 || time > normal) throw Api.error(400, "TeamMission.MissionTimeConfigurationUserTimeInvalid", "Not a time for the mission: " + r.query);
            m.addProperty("AllottedTime", time);
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // The lead's swap of two members' positions and tasks, from the members and their tasks.
        api.get(M + "teammissions/{token}/members", r -> {
            JsonObject m = Missions.mission(r, "teamMissionid");
            JsonArray out = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("Members")) {
                JsonObject full = Missions.memberJson(r.state, m, e.getAsJsonObject());
                full.remove("Tasks");
                out.add(full);
            }
            return out;
        });
        api.get(M + "teammissionmemberstaskssummary/{token}", r -> {
            JsonObject m = Missions.mission(r, "teamMissionId");
            JsonArray out = new JsonArray();
            for (String id : r.q("userids").split("_")) {
                JsonObject mem = Missions.member(m, Integer.parseInt(id.trim()));
                if (mem == null) continue;
                JsonObject full = Missions.memberJson(r.state, m, mem);
                JsonArray tasks = new JsonArray();
                for (JsonElement t : full.getAsJsonArray("Tasks")) {
                    JsonObject task = t.getAsJsonObject();
                    tasks.add(Api.obj("TaskId", task.get("TaskId"), "Name", task.get("Name"), "XP", task.get("XP"),
                            "AllottedTime", task.get("AllottedTime"), "TaskOrder", task.get("TaskOrder"), "TaskTypeId", task.get("TaskTypeId"),
                            "OrientationPattern", 0, "Description", task.get("Description"),
                            "IconUrlBlack", task.get("TaskTypeIconUrlBlack"), "IconUrlBlue", task.get("TaskTypeIconUrlBlue")));
                }
                out.add(Api.obj("Id", full.get("Id"), "User", Missions.userContact(r.state, full.get("UserId")),
                        "PositionId", full.get("CurrentPositionId"), "PositionName", full.get("CurrentPositionName"),
                        "DisplayPosition", full.get("CurrentPositionName"), "SubPosition", 0,
                        "IsTeamMissionLead", full.get("IsTeamMissionLead"), "AssignedTasks", tasks));
            }
            return out;
        });
        api.post(M + "teammissions/{token}/switchmembers", r -> {
            JsonObject m = Missions.mission(r, "teamMissionid");
            Missions.requireLead(r, m);
            JsonObject a = Missions.member(m, r.qi("sourceuserid", -1)), b = Missions.member(m, r.qi("destinationuserid", -1));
            if (a == null || b == null) throw Api.error(404, "TeamMissionMember.NotFound", "Not members of the mission");
            if (Missions.isLead(m, a.get("UserId").getAsInt()) || Missions.isLead(m, b.get("UserId").getAsInt())) {
                throw Api.error(409, "Request.InvalidOperation", "The lead's position stays");
            }
            for (String swapped : new String[] {"PositionId", "Tasks"}) {
                JsonElement keep = a.get(swapped);
                a.add(swapped, b.get(swapped));
                b.add(swapped, keep);
            }
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        api.post(M + "teammission/pause/{sync}", r -> pauseOrResume(r, "Started", "Paused", Missions.PAUSED, "PauseDate"));
        api.post(M + "teammission/resume/{sync}", r -> pauseOrResume(r, "Paused", "Started", Missions.RESUMED, "ResumeDate"));
        api.post(M + "teammission/complete/V2/{sync}", r -> {
            JsonObject m = Missions.mission(r, "teammission");
            Missions.requireLead(r, m);
            if (!"Started".equals(Api.str(m, "Status")) && !"Paused".equals(Api.str(m, "Status"))) {
                throw Api.error(409, "TeamMission.InvalidState", "The mission is " + Api.str(m, "Status"));
            }
            JsonObject body = r.jsonObject();
            Instant done = Missions.parse(Api.str(body, "CompleteDate"));
            m.addProperty("Status", "Completed");
            m.addProperty("CompletedDate", Missions.date(done == null ? Instant.now() : done));
            m.add("CompleteForm", body);
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // The lead reports the team at the gate (ArriveType: how it was confirmed).
        api.post(M + "missionstatus/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject m = Missions.mission(r.state, body.get("TeamMissionId").getAsInt());
            if (m == null) throw Api.error(404, "Mission.NotFound", "No mission " + body.get("TeamMissionId"));
            Missions.requireLead(r, m);
            if (!"Arrived".equals(Api.str(body, "MissionStatus")) || !"Accepted".equals(Api.str(m, "Status"))) {
                throw Api.error(409, "TeamMission.InvalidState", "The mission is " + Api.str(m, "Status"));
            }
            m.addProperty("Status", "Arrived");
            m.add("ArriveType", body.get("ArriveType"));
            m.addProperty("ArrivedDate", Missions.now());
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // Joining another team's mission at its gate: the user becomes a member at the next position.
        api.post(M + "teammissions/join/{sync}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject m = Missions.mission(r.state, body.get("TeamMissionId").getAsInt());
            if (m == null) throw Api.error(404, "Mission.NotFound", "No mission " + body.get("TeamMissionId"));
            JsonObject mem = Missions.member(m, r.userId());
            if (mem == null) {
                mem = Missions.newMember(r.state, m, r.userId(), m.getAsJsonArray("Members").size() + 1);
                m.getAsJsonArray("Members").add(mem);
            }
            mem.addProperty("MembershipStatus", 1);
            mem.add("ArriveType", body.get("ArriveType"));
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        api.post(M + "teammissions/leave/{sync}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject m = Missions.mission(r.state, body.get("TeamMissionId").getAsInt());
            JsonObject mem = m == null ? null : Missions.member(m, r.userId());
            if (mem == null) throw Api.error(404, "Mission.NotFound", "Not a member of mission " + body.get("TeamMissionId"));
            if (Missions.isLead(m, r.userId())) throw Api.error(409, "Request.InvalidOperation", "The lead can't leave the mission");
            mem.addProperty("MembershipStatus", 2);
            mem.add("LeftDate", body.get("OccurredDate"));
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // The roster: status (4 started, 5 paused), the members' devices and completed tasks, the pauses.
        api.get(M + "teammission/roster/{token}", r -> {
            JsonObject m = Missions.mission(r, "teammissionid");
            JsonArray members = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("Members")) {
                JsonObject mem = e.getAsJsonObject(), full = Missions.memberJson(r.state, m, mem);
                JsonArray done = new JsonArray();
                for (JsonElement t : mem.getAsJsonArray("Tasks")) {
                    JsonObject task = t.getAsJsonObject();
                    if (!task.get("EndDate").isJsonNull()) {
                        done.add(Api.obj("Id", task.get("Id"), "TaskId", task.get("TaskId"), "StartDate", task.get("StartDate"),
                                "EndDate", task.get("EndDate")));
                    }
                }
                full.remove("Tasks");
                full.add("CompletedTasks", done);
                members.add(full);
            }
            String status = Api.str(m, "Status");
            return Api.obj("TeamMissionId", m.get("Id"), "Status", "Paused".equals(status) ? 5 : "Started".equals(status) ? 4 : 0,
                    "StartDate", m.get("StartDate"), "Members", members, "PausesHistory", m.getAsJsonArray("Pauses"));
        });
    }

    private static Object pauseOrResume(Api.Req r, String from, String to, int event, String dateName) {
        JsonObject m = Missions.mission(r, "teammission");
        Missions.requireLead(r, m);
        if (!from.equals(Api.str(m, "Status"))) throw Api.error(409, "TeamMission.InvalidState", "The mission is " + Api.str(m, "Status"));
        JsonObject body = r.jsonObject();
        Instant at = Missions.parse(Api.str(body, dateName));
        String date = Missions.date(at == null ? Instant.now() : at);
        m.addProperty("Status", to);
        m.addProperty(event == Missions.PAUSED ? "PausedDate" : "ResumedDate", date);
        m.getAsJsonArray("Pauses").add(Api.obj("OccurredDate", date, "Status", event, "SyncId", body.get("SyncId")));
        return Api.result(true, "", m.get("Id").getAsInt());
    }

    /** Notes, their read marks and the scorecards. */
    private static void registerNotesAndScores(Api api) {
        api.get(M + "teammissioncomments/{token}", r -> {
            JsonObject m = Missions.mission(r, "mission");
            int page = r.qi("page", 1), count = r.qi("count", 20);
            JsonArray notes = Api.filter(r.state.list(Missions.AREA, "notes"), n -> n.get("MissionId").getAsInt() == m.get("Id").getAsInt());
            JsonArray list = new JsonArray();
            for (int i = notes.size() - 1 - (page - 1) * count; i >= 0 && list.size() < count; i--) {
                JsonObject n = notes.get(i).getAsJsonObject();
                list.add(Api.obj("Id", n.get("Id"), "Comment", n.get("Text"), "Owner", Missions.userContact(r.state, n.get("UserId")),
                        "CreatedDate", n.get("CreatedDate"), "UpdatedDate", n.get("CreatedDate")));
            }
            if ("true".equals(r.q("updatereadtime"))) markRead(r, m);
            return Api.obj("List", list, "TotalCount", notes.size());
        });
        api.get(M + "teammissioncomments/updatereadtimestamp/{token}", r -> {
            JsonObject m = Missions.mission(r, "mission");
            markRead(r, m);
            return Api.result(true, "", m.get("Id").getAsInt());
        });
        // Created notes (Operation 1), by members of the mission.
        api.post(M + "teammissioncomments/syncupdate/{sync}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject op = e.getAsJsonObject(), c = op.getAsJsonObject("Comment");
                JsonObject m = Missions.mission(r.state, c.get("TeamMissionId").getAsInt());
                String error = m == null ? "Mission.NotFound" : Missions.member(m, r.userId()) == null ? "TeamMissionMember.NotFound"
                        : op.get("Operation").getAsInt() != 1 ? "Request.InvalidOperation" : null;
                if (error == null) {
                    Instant at = Missions.parse(Api.str(c, "CreatedDate"));
                    r.state.list(Missions.AREA, "notes").add(Api.obj("Id", r.state.newId(), "MissionId", m.get("Id"), "UserId", r.userId(),
                            "Text", c.get("Comment"), "CreatedDate", Missions.date(at == null ? Instant.now() : at), "SyncId", op.get("SyncId")));
                }
                out.add(Api.obj("Success", error == null, "SyncId", op.get("SyncId"), "ErrorCode", error));
            }
            return out;
        });
        api.get(M + "missionscorecard/{token}", r -> {
            JsonObject m = Missions.mission(r, "teammissionid");
            JsonObject mem = Missions.member(m, r.qi("userid", r.userId()));
            if (mem == null) throw Api.error(404, "TeamMissionMember.NotFound", "Not a member of the mission");
            JsonArray tasks = new JsonArray();
            int worked = 0, allotted = 0;
            boolean all = true;
            for (JsonElement e : mem.getAsJsonArray("Tasks")) {
                JsonObject t = e.getAsJsonObject();
                allotted += t.get("AllottedTime").getAsInt();
                if (t.get("EndDate").isJsonNull()) {
                    all = false;
                    continue;
                }
                worked += ChronoUnit.SECONDS.between(Missions.parse(Api.str(t, "StartDate")), Missions.parse(Api.str(t, "EndDate")));
                tasks.add(Api.obj("TaskId", t.get("Id"), "SpeedPointsEarned", t.get("AwardedXp"), "SpeedPointsAvailable", t.get("XP"),
                        "SpeedScore", t.get("SpeedScore"), "QualityPointsEarned", 0, "QualityPointsAvailable", 0, "QualityScore", 0));
            }
            return Api.obj("MissionWorkedTime", worked, "UserWorkedTasksTime", worked, "UserAllocatedTasksTime", allotted,
                    "OverallSpeedScore", worked == 0 ? 0 : Math.min(1.0, (double) allotted / worked), "AllMissionTasksCompleted", all,
                    "LostAndFoundPoints", otherXp(r.state, m, mem, "MOC#1"), "Maintenance", otherXp(r.state, m, mem, "MOC#2"),
                    "Security", otherXp(r.state, m, mem, "MOC#3"), "TaskList", tasks);
        });
        // The scoreboard (NewScorecard): the user's tasks with the XP earned, and the found items.
        api.get(M + "scoreboardhistory/{token}", r -> {
            // A past mission of the profile's history (seed/social.json) is ProfileService's.
            if (Missions.mission(r.state, r.qi("teamMissionId", -1)) == null) return ProfileService.scorecard(r);
            JsonObject m = Missions.mission(r, "teamMissionId");
            JsonObject mem = Missions.member(m, r.qi("userid", r.userId()));
            if (mem == null) throw Api.error(404, "TeamMissionMember.NotFound", "Not a member of the mission");
            JsonObject u = r.state.user(mem.get("UserId").getAsInt()), f = Missions.flight(r.state, m);
            JsonObject tail = Missions.tail(r.state, f.get("TailId").getAsInt());
            JsonArray tasks = new JsonArray();
            int xp = 0;
            for (JsonElement e : mem.getAsJsonArray("Tasks")) {
                JsonObject t = e.getAsJsonObject(), type = Api.byId(r.state.list("reference", "taskTypes"), t.get("TaskTypeId").getAsInt());
                int awarded = t.has("AwardedXp") ? t.get("AwardedXp").getAsInt() : 0;
                xp += awarded;
                tasks.add(Api.obj("TaskId", t.get("Id"), "TaskName", type.get("Name"), "Photo", type.get("TaskPhoto"), "AwardedXp", awarded,
                        "SpeedScore", t.has("SpeedScore") ? t.get("SpeedScore") : 0));
            }
            JsonArray others = new JsonArray();
            for (JsonElement e : r.state.list(Missions.AREA, "otherClasses")) {
                JsonObject c = e.getAsJsonObject();
                int bonus = otherXp(r.state, m, mem, Api.str(c, "refCode"));
                if (bonus > 0) others.add(Api.obj("CategoryId", c.get("id"), "XP", bonus));
                xp += bonus;
            }
            JsonObject airline = Api.byId(r.state.list("reference", "airlines"), f.get("AirlineId").getAsInt());
            JsonObject airport = Api.byId(r.state.list("reference", "airports"), Missions.airport(r.state, m));
            return Api.obj("MissionId", m.get("Id"), "UserId", u.get("Id"), "UserName", u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString(),
                    "Photo", u.get("Photo"), "Airport", airport.get("Code"), "AirlineCode", airline.get("ShortName"), "AirlineLogoUri", airline.get("Logo"),
                    "Date", m.get("StartDate"), "StartDate", m.get("StartDate"), "EndDate", m.get("CompletedDate"),
                    "MissionType", Missions.json(r.state, m, 0, false).get("Name"), "MissionVariant", m.get("Variant"),
                    "AircraftType", Missions.airplaneModel(r.state, tail).get("Code"), "AircraftTailNumber", tail.get("Code"),
                    "TimeUsed", 0, "EarnedXp", xp, "Speed", 0, "EngagementScore", 0, "Tasks", tasks, "OtherItems", others);
        });
    }

    private static void markRead(Api.Req r, JsonObject m) {
        if (!m.has("NotesRead")) m.add("NotesRead", new JsonObject());
        m.getAsJsonObject("NotesRead").addProperty(String.valueOf(r.userId()), Missions.now());
    }

    /** The XP the member earned with the found items of a category reported in the mission. */
    static int otherXp(State s, JsonObject m, JsonObject mem, String refCode) {
        int xp = 0;
        for (JsonElement e : s.list(Missions.AREA, "otherItems")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("TeamMissionId").getAsInt() == m.get("Id").getAsInt() && i.get("UserId").getAsInt() == mem.get("UserId").getAsInt()
                    && refCode.equals(Api.str(i, "RefCode")) && i.has("XP")) xp += i.get("XP").getAsInt();
        }
        return xp;
    }

    /** A mission with its members; a member sees it, and so does anyone for a view-only look (alldetails). */
    private static Object details(Api.Req r, boolean anyone) {
        JsonObject m = Missions.mission(r, "teammission");
        if (!anyone && Missions.member(m, r.userId()) == null && !Missions.isLead(m, r.userId())) {
            throw Api.error(403, "TeamMissionMember.NotFound", "Not a member of the mission");
        }
        return Missions.json(r.state, m, r.userId(), true);
    }

    static boolean hasLeadRight(JsonObject user, int job) {
        for (JsonElement e : user.getAsJsonArray("Jobs")) {
            JsonObject j = e.getAsJsonObject();
            if (j.get("JobId").getAsInt() == job) return Api.has(j.getAsJsonArray("RightIds"), 2);
        }
        return false;
    }
}
