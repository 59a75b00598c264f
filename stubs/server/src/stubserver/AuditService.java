package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Stands in for the main API's AuditService and AuditServiceCompressed, with the audit parts of
 * UserService (the members an audit is shared with) and UtilService (outcome photos): the audits an
 * auditor sees, creating, starting, rating and submitting them, the items a team reported, and the
 * report of a submitted audit (seed/audits.json; reference data from seed/reference.json and
 * seed/company.json).
 *
 * An audit is kept as {Id, Type, Status, CreatorId, JobId, AirportId, TailId, MissionTypeId,
 * CompanyId, LocationId, TeamMissionId?, Flight?, MoreInfo, Recipients?, ReportId?, Locations}; its
 * Locations are made from the configuration of the tail's airplane model when first needed:
 * [{LocationId, IsChecked, IsAudited, Outputs: [{Id, ProcessId, OutcomeId, OutcomeValue, Comment,
 * Photo, LastAnsweredDate}]}]. Outcome values: 1 pass, 2 fail, 3 not applicable.
 */
final class AuditService implements Api.Area {

    static final int FAIL = 2, PASS = 1;

    @Override
    public void register(Api api) {
        // The seed's audits are dated from now.
        for (JsonElement e : list(api.state, "audits")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.has("StartedDays")) continue;
            Duration started = Duration.ofDays(a.remove("StartedDays").getAsInt());
            a.addProperty("DateStarted", date(started));
            if ("Completed".equals(Api.str(a, "Status"))) a.addProperty("AuditCompleteDate", date(started.plusHours(1)));
        }
        // The audits of the job at the airport, team missions waiting for an audit first (Id 0,
        // "NotCreated"), then the audits, newest first; "Page" counts from 1.
        api.post("/AuditService/availableaudits/v3/{token}", r -> {
            JsonObject body = r.jsonObject();
            int job = job(r), airport = body.get("AirportId").getAsInt();
            String term = firstFilter(body);
            JsonArray all = new JsonArray();
            for (JsonElement e : list(r.state, "teamMissions")) {
                JsonObject tm = e.getAsJsonObject();
                if (tm.get("AirportId").getAsInt() == airport && supervisedBy(r.state, tm.get("JobId").getAsInt(), job)
                        && auditOfTeamMission(r.state, tm.get("Id").getAsInt()) == null && matches(r.state, null, tm, term)) {
                    all.add(notCreated(r.state, tm));
                }
            }
            JsonArray audits = list(r.state, "audits");
            for (int i = audits.size() - 1; i >= 0; i--) {
                JsonObject a = audits.get(i).getAsJsonObject();
                if (a.get("JobId").getAsInt() == job && a.get("AirportId").getAsInt() == airport
                        && matches(r.state, a, teamMission(r.state, a), term)) {
                    all.add(render(r.state, a, r.userId(), false));
                }
            }
            int page = Math.max(body.get("Page").getAsInt(), 1), count = body.get("PageCount").getAsInt();
            JsonArray out = new JsonArray();
            for (int i = (page - 1) * count; i < all.size() && i < page * count; i++) out.add(all.get(i));
            return out;
        });
        api.delete("/AuditService/missionaudit/delete/{token}", r -> {
            JsonObject a = editable(r, r.qi("missionauditid", -1));
            list(r.state, "audits").remove(a);
            return Api.result(true, "", a.get("Id").getAsInt());
        });
        // The airline, and the company, mission type and tail, of the caller's last submitted audit
        // at the airport; no content when there is none.
        api.get("/AuditService/missionaudit/lastperformed/airline/{token}", r -> {
            JsonObject a = lastPerformed(r, -1);
            return a == null ? noContent() : airline(r.state, tail(r.state, a).get("AirlineId").getAsInt());
        });
        api.get("/AuditService/missionaudit/lastperformed/{token}", r -> {
            JsonObject a = lastPerformed(r, r.qi("airlineId", -1));
            if (a == null) return noContent();
            return Api.obj("Company", company(r.state, a.get("CompanyId").getAsInt()),
                    "MissionType", missionType(r.state, a.get("MissionTypeId").getAsInt()), "TailNumber", tailJson(r.state, tail(r.state, a)));
        });
        // The mission types of the jobs the caller's job audits, for an airplane whose model has an
        // audit configuration.
        api.get("/AuditService/auditablemissiontypes/{token}", r -> {
            int job = job(r);
            JsonObject tail = null;
            for (JsonElement e : list(r.state, "tails")) {
                if (e.getAsJsonObject().get("AirplaneId").getAsInt() == r.qi("airplane", -1)) tail = e.getAsJsonObject();
            }
            if (tail == null || tail.get("AirlineId").getAsInt() != r.qi("airline", -1)) {
                throw Api.error(400, "RequestParameter.InvalidValue", "No airplane " + r.q("airplane") + " of airline " + r.q("airline"));
            }
            configuration(r.state, tail);
            return Api.filter(r.state.list("reference", "missionTypes"), t -> {
                for (JsonElement j : t.getAsJsonArray("JobIds")) if (supervisedBy(r.state, j.getAsInt(), job)) return true;
                return false;
            });
        });
        // Returns the caller's unfinished audit of the same airplane and mission type, or a new one.
        api.post("/AuditService/searchstart/v2/{token}/audit", r -> {
            int job = job(r);
            JsonObject body = r.jsonObject();
            JsonObject tail = Api.byId(list(r.state, "tails"), body.get("tailNumberId").getAsInt());
            JsonObject location = Api.byId(list(r.state, "airportLocations"), body.get("airportLocationId").getAsInt());
            int missionType = body.get("missionTypeId").getAsInt(), company = body.get("companyAuditedId").getAsInt();
            if (tail == null || tail.get("AirlineId").getAsInt() != body.get("projectId").getAsInt() || location == null
                    || Api.byId(r.state.list("reference", "missionTypes"), missionType) == null
                    || Api.byId(r.state.list("company", "companies"), company) == null) {
                throw Api.error(409, "RequestParameter.InvalidValue", "The airplane, location, mission type or company is unknown");
            }
            configuration(r.state, tail);
            for (JsonElement e : list(r.state, "audits")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("CreatorId").getAsInt() == r.userId() && a.get("TailId").equals(tail.get("Id"))
                        && a.get("MissionTypeId").getAsInt() == missionType && !"Completed".equals(Api.str(a, "Status"))) {
                    return render(r.state, a, r.userId(), "Started".equals(Api.str(a, "Status")));
                }
            }
            JsonObject a = Api.obj("Id", r.state.newId(), "Type", 1, "Status", "NotStarted", "CreatorId", r.userId(), "JobId", job,
                    "AirportId", location.get("AirportId"), "TailId", tail.get("Id"), "MissionTypeId", missionType,
                    "CompanyId", company, "LocationId", location.get("Id"), "Flight", body.get("flight"));
            list(r.state, "audits").add(a);
            return render(r.state, a, r.userId(), false);
        });
        // The audit of a team mission (made on its first start).
        api.post("/AuditService/missionaudit/{token}", r -> {
            int job = job(r);
            JsonElement id = r.jsonObject().get("teamMissionId");
            JsonObject tm = id == null ? null : Api.byId(list(r.state, "teamMissions"), id.getAsInt());
            if (tm == null || !supervisedBy(r.state, tm.get("JobId").getAsInt(), job)) {
                throw Api.error(409, "MissionAudit.NotFound", "No team mission to audit");
            }
            JsonObject a = auditOfTeamMission(r.state, tm.get("Id").getAsInt());
            if (a == null) {
                JsonObject flight = Api.byId(list(r.state, "flights"), tm.get("FlightId").getAsInt());
                a = Api.obj("Id", r.state.newId(), "Type", 0, "Status", "NotStarted", "CreatorId", r.userId(), "JobId", job,
                        "AirportId", tm.get("AirportId"), "TailId", flight.get("TailId"), "MissionTypeId", tm.get("MissionTypeId"),
                        "CompanyId", r.state.company().get("Id"), "LocationId", tm.get("LocationId"), "TeamMissionId", tm.get("Id"));
                configuration(r.state, tail(r.state, a));
                list(r.state, "audits").add(a);
            }
            return render(r.state, a, r.userId(), false);
        });
        api.get("/AuditServiceCompressed/auditdata/v2/{token}", r -> render(r.state, audit(r, r.qi("audit", -1)), r.userId(), true));
        api.post("/AuditService/startmissionaudit/v2/{token}", r -> {
            JsonObject a = editable(r, r.qi("missionAudit", -1));
            if (!"Started".equals(Api.str(a, "Status"))) {
                a.addProperty("Status", "Started");
                a.addProperty("DateStarted", date(Duration.ZERO));
            }
            return Api.result(true, "", a.get("Id").getAsInt());
        });
        // The locations now viewed, with the ids of their outputs.
        api.post("/AuditService/markauditlocationoutputs/{token}", r -> {
            JsonObject a = editable(r, r.qi("missionAuditId", -1));
            JsonArray included = new JsonArray();
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject l = location(a, e.getAsJsonObject().get("LocationId").getAsInt());
                l.addProperty("IsChecked", true);
                l.add("IsAudited", e.getAsJsonObject().get("IsAudited"));
                included.addAll(included(l));
            }
            JsonObject out = Api.result(true, "", a.get("Id").getAsInt());
            out.add("IncludedOutputs", included);
            return out;
        });
        api.post("/AuditService/missionaudit/resetlocation/{token}", r -> {
            JsonObject a = editable(r, r.qi("missionauditid", -1));
            JsonObject l = location(a, r.qi("airplaneitemid", -1));
            l.addProperty("IsChecked", false);
            JsonArray outputs = new JsonArray();
            for (JsonElement e : l.getAsJsonArray("Outputs")) {
                JsonObject o = e.getAsJsonObject();
                for (String photo : strings(o.getAsJsonArray("Photo"))) r.state.images.remove(photo);
                o.add("OutcomeValue", JsonNull.INSTANCE);
                o.add("Comment", JsonNull.INSTANCE);
                o.add("Photo", new JsonArray());
                o.addProperty("LastAnsweredDate", 0);
                outputs.add(output(o));
            }
            return Api.obj("Success", true, "Message", "", "Dto", Api.obj("Outputs", outputs));
        });
        // One outcome's value (and comment): {Id, OutcomeId, OutcomeValue, LocationId, MissionAuditId, Comment?}.
        api.post("/AuditService/updatemissionauditoutput/v2/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject a = editable(r, body.get("MissionAuditId").getAsInt());
            JsonObject l = location(a, body.get("LocationId").getAsInt());
            JsonObject o = outputById(l, body.get("Id").getAsInt());
            JsonElement value = body.get("OutcomeValue");
            if (o == null || o.get("OutcomeId").getAsInt() != body.get("OutcomeId").getAsInt()) {
                throw Api.error(409, "MissionAuditOutput.NotFound", "No outcome " + body.get("Id") + " at that location");
            }
            if (value != null && !value.isJsonNull() && (value.getAsInt() < PASS || value.getAsInt() > 3)) {
                throw Api.error(400, "RequestParameter.InvalidValue", "OutcomeValue: " + value);
            }
            o.add("OutcomeValue", value == null ? JsonNull.INSTANCE : value);
            if (body.has("Comment")) o.add("Comment", body.get("Comment"));
            o.addProperty("LastAnsweredDate", Instant.now().getEpochSecond());
            JsonObject out = Api.result(true, "", o.get("Id").getAsInt());
            out.add("IncludedOutputs", included(l));
            return out;
        });
        // Submits the audit: {Id, MoreInfo, internalUsers: [{id, ...}], externalEmails: [...]}.
        api.post("/AuditService/updatemissionaudit/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject a = editable(r, body.get("Id").getAsInt());
            boolean viewed = false;
            for (JsonElement e : a.getAsJsonArray("Locations")) viewed |= e.getAsJsonObject().get("IsChecked").getAsBoolean();
            if (!viewed) throw Api.error(409, "Audit.NoLocationAudited", "No location of the audit was audited");
            JsonArray users = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("internalUsers")) users.add(e.getAsJsonObject().get("id"));
            a.add("MoreInfo", body.get("MoreInfo"));
            a.add("Recipients", Api.obj("InternalUserIds", users, "ExternalEmails", body.getAsJsonArray("externalEmails")));
            a.addProperty("Status", "Completed");
            a.addProperty("AuditCompleteDate", date(Duration.ZERO));
            a.addProperty("ReportId", r.state.newId());
            return Api.result(true, "", a.get("Id").getAsInt());
        });
        api.get("/AuditService/missionaudit/reportedmissionothers/{token}", r -> {
            job(r);
            JsonArray out = new JsonArray();
            for (JsonElement e : list(r.state, "reportedItems")) {
                JsonObject item = e.getAsJsonObject();
                if (item.get("TeamMissionId").getAsInt() == r.qi("teamMissionid", -1)) out.add(reportedItem(r.state, item));
            }
            return out;
        });
        // [{MissionOtherId, AuditorApprovalStatus}] for items of the audit's team mission.
        api.post("/AuditService/setmissionotherapprovalstatus/{token}", r -> {
            JsonObject a = editable(r, r.qi("missionauditid", -1));
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject change = e.getAsJsonObject();
                JsonObject item = Api.byId(list(r.state, "reportedItems"), change.get("MissionOtherId").getAsInt());
                int status = change.get("AuditorApprovalStatus").getAsInt();
                if (item == null || !item.get("TeamMissionId").equals(a.get("TeamMissionId")) || status < 0 || status > 3) {
                    throw Api.error(400, "RequestParameter.InvalidValue", "Not an item of the audit's team mission: " + change);
                }
                item.addProperty("AuditorApprovalStatus", status);
            }
            return Api.result(true, "", a.get("Id").getAsInt());
        });
        api.get("/AuditService/auditreport/{token}/{reportId}", r -> {
            for (JsonElement e : list(r.state, "audits")) {
                JsonObject a = e.getAsJsonObject();
                if (a.has("ReportId") && a.get("ReportId").getAsString().equals(r.var("reportId"))) return report(r.state, a);
            }
            throw Api.error(409, "AuditReport.NotFound", "No audit report " + r.var("reportId"));
        });
        api.get("/AuditService/auditreport/v2/{token}/auditid", r -> {
            JsonObject a = audit(r, r.qi("audit", -1));
            if (!a.has("ReportId")) throw Api.error(409, "AuditReport.NotFound", "The audit is not submitted");
            return report(r.state, a);
        });
        // The users an audit or observation can be about or shared with: the company's users in
        // supervised (agent) jobs, with the airlines the company serves as their projects.
        api.get("/UserService/users/auditable/{token}", r -> {
            JsonArray out = new JsonArray();
            JsonObject company = r.state.company();
            for (JsonElement e : r.state.list("users", "users")) {
                JsonObject u = e.getAsJsonObject();
                boolean agent = u.getAsJsonArray("Jobs").size() > 0;
                for (JsonElement j : u.getAsJsonArray("Jobs")) {
                    JsonElement sup = UserService.job(r.state, j.getAsJsonObject().get("JobId").getAsInt()).get("SupervisorJob");
                    agent &= sup != null && !sup.isJsonNull();
                }
                if (agent && u.get("Id").getAsInt() != r.userId()) {
                    out.add(Api.obj("id", u.get("Id"), "firstName", u.get("FirstName"), "lastName", u.get("LastName"),
                            "emailAddress", u.get("Email"), "companyName", company.get("Name"), "amazonPhoto", u.get("Photo"),
                            "projectIds", company.get("AirlineIds")));
                }
            }
            return out;
        });
        api.post("/UtilService/uploadoutcomephoto/v2/{token}", r -> {
            JsonObject o = ownOutput(r, r.qi("auditOutputId", -1));
            String name = r.q("PhotoName");
            if (r.body.length == 0 || name == null || name.isEmpty()) throw Api.error(400, "Request.InvalidBody", "No photo or name");
            String key = "outcomes/" + o.get("Id").getAsInt() + "-" + name + ".png";
            r.state.images.put(key, r.body);
            o.getAsJsonArray("Photo").add(key);
            return Api.result(true, key, o.get("Id").getAsInt());
        });
        // {Id, OutcomeId, Photo: [keys]}
        api.post("/UtilService/deleteoutcomephoto/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject o = ownOutput(r, body.get("Id").getAsInt());
            for (String key : strings(body.getAsJsonArray("Photo"))) {
                if (!o.getAsJsonArray("Photo").remove(Api.GSON.toJsonTree(key))) {
                    throw Api.error(409, "MissionAuditOutput.NotFound", "The outcome has no photo " + key);
                }
                r.state.images.remove(key);
            }
            return Api.result(true, "", o.get("Id").getAsInt());
        });
    }

    // the audits

    static JsonArray list(State s, String name) {
        return s.list("audits", name);
    }

    /** The "job" query value, one of the caller's jobs. */
    private static int job(Api.Req r) {
        int job = r.qi("job", -1);
        for (JsonElement e : r.user.getAsJsonArray("Jobs")) if (e.getAsJsonObject().get("JobId").getAsInt() == job) return job;
        throw Api.error(400, "RequestParameter.InvalidValue", "Not a job of the user: " + r.q("job"));
    }

    /** Whether the job is done under the supervision of the other job. */
    private static boolean supervisedBy(State s, int job, int supervisor) {
        JsonElement sup = Api.byId(s.list("company", "jobs"), job).get("SupervisorJobId");
        return sup != null && !sup.isJsonNull() && sup.getAsInt() == supervisor;
    }

    private static JsonObject audit(Api.Req r, int id) {
        if (r.q("job") != null) job(r);
        JsonObject a = Api.byId(list(r.state, "audits"), id);
        if (a == null) throw Api.error(409, "MissionAudit.NotFound", "No audit " + id);
        locations(r.state, a);
        return a;
    }

    /** An audit the caller may change: their own and not yet submitted. */
    private static JsonObject editable(Api.Req r, int id) {
        JsonObject a = audit(r, id);
        if (a.get("CreatorId").getAsInt() != r.userId()) {
            throw Api.error(409, "MissionAudit.EditAllowedByOwnerOnly", "Only the auditor who made the audit may change it");
        }
        if ("Completed".equals(Api.str(a, "Status"))) {
            throw Api.error(409, "MissionAudit.AlreadyCompletedOrInvalidated", "The audit is already submitted");
        }
        return a;
    }

    private static JsonObject auditOfTeamMission(State s, int teamMission) {
        for (JsonElement e : list(s, "audits")) {
            JsonElement tm = e.getAsJsonObject().get("TeamMissionId");
            if (tm != null && !tm.isJsonNull() && tm.getAsInt() == teamMission) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject teamMission(State s, JsonObject audit) {
        JsonElement tm = audit.get("TeamMissionId");
        return tm == null || tm.isJsonNull() ? null : Api.byId(list(s, "teamMissions"), tm.getAsInt());
    }

    private static JsonObject lastPerformed(Api.Req r, int airline) {
        JsonObject last = null;
        for (JsonElement e : list(r.state, "audits")) {
            JsonObject a = e.getAsJsonObject();
            if ("Completed".equals(Api.str(a, "Status")) && a.get("CreatorId").getAsInt() == r.userId()
                    && a.get("JobId").getAsInt() == r.qi("jobid", -1) && a.get("AirportId").getAsInt() == r.qi("airportid", -1)
                    && (airline < 0 || tail(r.state, a).get("AirlineId").getAsInt() == airline)
                    && (last == null || Api.str(a, "AuditCompleteDate").compareTo(Api.str(last, "AuditCompleteDate")) > 0)) {
                last = a;
            }
        }
        return last;
    }

    /** The first search filter of an available-audits request (the app sends one term in all of them). */
    private static String firstFilter(JsonObject body) {
        for (String f : new String[] {"AircraftTailNumber", "InboundFlightNumber", "OutboundFlightNumber",
                "ArrivalAirportCode", "DepartureAirportCode", "Gate"}) {
            if (Api.str(body, f) != null) return Api.str(body, f).toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** Whether the tail, a flight number or airport code, or the location holds the term. */
    private static boolean matches(State s, JsonObject audit, JsonObject teamMission, String term) {
        if (term == null) return true;
        JsonObject holder = audit != null ? audit : teamMission;
        JsonObject flight = teamMission != null ? Api.byId(list(s, "flights"), teamMission.get("FlightId").getAsInt()) : null;
        StringBuilder text = new StringBuilder();
        text.append(Api.str(Api.byId(list(s, "tails"), flight != null ? flight.get("TailId").getAsInt() : holder.get("TailId").getAsInt()), "Code"));
        text.append(' ').append(Api.str(Api.byId(list(s, "airportLocations"), holder.get("LocationId").getAsInt()), "Name"));
        if (flight != null) {
            text.append(' ').append(flight.get("ArrivalNumber")).append(' ').append(flight.get("DepartureNumber"))
                    .append(' ').append(Api.str(airport(s, flight.get("FromAirportId").getAsInt()), "Code"))
                    .append(' ').append(Api.str(airport(s, flight.get("ToAirportId").getAsInt()), "Code"));
        } else if (audit.has("Flight") && audit.get("Flight").isJsonObject()) {
            JsonObject f = audit.getAsJsonObject("Flight");
            text.append(' ').append(Api.str(f, "inboundFlightNumber")).append(' ').append(Api.str(f, "outboundFlightNumber"));
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(term);
    }

    /** The audit configuration of the tail's airplane model; 409 when it has none. */
    static JsonObject configuration(State s, JsonObject tail) {
        for (JsonElement e : list(s, "configurations")) {
            if (e.getAsJsonObject().get("ModelId").equals(tail.get("ModelId"))) return e.getAsJsonObject();
        }
        throw Api.error(409, "AuditConfiguration.NotFound", "No audit is configured for the airplane " + Api.str(tail, "Code"));
    }

    /** The audit's locations, made from its configuration (and the seed's "Answers") when first needed. */
    private static JsonArray locations(State s, JsonObject a) {
        if (a.has("Locations")) return a.getAsJsonArray("Locations");
        JsonArray locations = new JsonArray();
        JsonObject config = configuration(s, tail(s, a));
        for (JsonElement e : config.getAsJsonArray("Locations")) {
            JsonObject cl = e.getAsJsonObject();
            JsonArray outputs = new JsonArray();
            for (JsonElement p : cl.getAsJsonArray("ProcessIds")) {
                for (JsonElement oc : Api.byId(config.getAsJsonArray("Processes"), p.getAsInt()).getAsJsonArray("Outcomes")) {
                    outputs.add(Api.obj("Id", s.newId(), "ProcessId", p, "OutcomeId", oc.getAsJsonObject().get("Id"),
                            "OutcomeValue", null, "Comment", null, "Photo", new JsonArray(), "LastAnsweredDate", 0));
                }
            }
            locations.add(Api.obj("LocationId", cl.get("Id"), "IsChecked", false, "IsAudited", true, "Outputs", outputs));
        }
        a.add("Locations", locations);
        if (a.has("Answers")) {
            for (JsonElement e : a.getAsJsonArray("Answers")) {
                JsonObject answer = e.getAsJsonObject();
                JsonObject l = location(a, answer.get("LocationId").getAsInt());
                l.addProperty("IsChecked", true);
                for (JsonElement o : l.getAsJsonArray("Outputs")) {
                    if (o.getAsJsonObject().get("OutcomeId").equals(answer.get("OutcomeId"))) {
                        answer.entrySet().forEach(v -> o.getAsJsonObject().add(v.getKey(), v.getValue()));
                        o.getAsJsonObject().addProperty("LastAnsweredDate", Instant.now().getEpochSecond());
                    }
                }
            }
        }
        return locations;
    }

    private static JsonObject location(JsonObject a, int locationId) {
        for (JsonElement e : a.getAsJsonArray("Locations")) {
            if (e.getAsJsonObject().get("LocationId").getAsInt() == locationId) return e.getAsJsonObject();
        }
        throw Api.error(400, "RequestParameter.InvalidValue", "The audit has no location " + locationId);
    }

    private static JsonObject outputById(JsonObject location, int id) {
        return Api.byId(location.getAsJsonArray("Outputs"), id);
    }

    /** An output of one of the caller's unfinished audits. */
    private static JsonObject ownOutput(Api.Req r, int id) {
        for (JsonElement e : list(r.state, "audits")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.has("Locations")) continue;
            for (JsonElement l : a.getAsJsonArray("Locations")) {
                JsonObject o = outputById(l.getAsJsonObject(), id);
                if (o != null) {
                    editable(r, a.get("Id").getAsInt());
                    return o;
                }
            }
        }
        throw Api.error(409, "MissionAuditOutput.NotFound", "No audit outcome " + id);
    }

    private static JsonArray included(JsonObject location) {
        JsonArray out = new JsonArray();
        for (JsonElement e : location.getAsJsonArray("Outputs")) {
            JsonObject o = e.getAsJsonObject();
            out.add(Api.obj("AuditOutputId", o.get("Id"), "AirplaneItemId", location.get("LocationId"), "OutcomeId", o.get("OutcomeId")));
        }
        return out;
    }

    // rendering, as the app's models read it

    /** A MissionAudit; with its processes and locations when full. */
    private static JsonObject render(State s, JsonObject a, int caller, boolean full) {
        JsonObject tail = tail(s, a), config = configuration(s, tail), tm = teamMission(s, a);
        JsonObject out = Api.obj("Id", a.get("Id"), "Type", a.get("Type"), "Status", a.get("Status"),
                "DateStarted", a.get("DateStarted"), "AuditCompleteDate", a.get("AuditCompleteDate"), "MoreInfo", a.get("MoreInfo"),
                "IsPhotoRequiredFailedOutcome", config.get("IsPhotoRequiredFailedOutcome"),
                "IsCommentRequiredFailedOutcome", config.get("IsCommentRequiredFailedOutcome"),
                "IsEditableByCurrentUser", a.get("CreatorId").getAsInt() == caller && !"Completed".equals(Api.str(a, "Status")),
                "OutcomePreselectionMode", config.get("OutcomePreselectionMode"), "DefaultOutcomeValue", null,
                "Airplane", airplane(s, tail), "AirportLocation", Api.byId(list(s, "airportLocations"), a.get("LocationId").getAsInt()),
                "MissionType", missionType(s, a.get("MissionTypeId").getAsInt()),
                "Creator", contact(s, s.user(a.get("CreatorId").getAsInt())), "TeamMission", tm == null ? null : teamMissionJson(s, tm),
                "Locations", new JsonArray());
        if (full) {
            out.add("Processes", config.get("Processes"));
            JsonArray locations = new JsonArray();
            for (JsonElement e : locations(s, a)) {
                JsonObject l = e.getAsJsonObject();
                JsonArray processes = new JsonArray();
                for (JsonElement p : configLocation(config, l).getAsJsonArray("ProcessIds")) {
                    JsonArray outputs = new JsonArray();
                    for (JsonElement o : l.getAsJsonArray("Outputs")) {
                        if (o.getAsJsonObject().get("ProcessId").equals(p)) outputs.add(output(o.getAsJsonObject()));
                    }
                    processes.add(Api.obj("ProcessId", p, "LocationAuditOutputs", outputs));
                }
                locations.add(Api.obj("Location", configLocation(config, l), "Processes", processes,
                        "IsChecked", l.get("IsChecked"), "IsAudited", l.get("IsAudited")));
            }
            out.add("Locations", locations);
        }
        return out;
    }

    /** A team mission that has no audit yet, as an available audit. */
    private static JsonObject notCreated(State s, JsonObject tm) {
        JsonObject flight = Api.byId(list(s, "flights"), tm.get("FlightId").getAsInt());
        JsonObject tail = Api.byId(list(s, "tails"), flight.get("TailId").getAsInt());
        return Api.obj("Id", 0, "Type", 0, "Status", "NotCreated", "IsPhotoRequiredFailedOutcome", false,
                "IsEditableByCurrentUser", true, "Airplane", airplane(s, tail),
                "AirportLocation", Api.byId(list(s, "airportLocations"), tm.get("LocationId").getAsInt()),
                "MissionType", missionType(s, tm.get("MissionTypeId").getAsInt()), "TeamMission", teamMissionJson(s, tm),
                "Locations", new JsonArray());
    }

    private static JsonObject output(JsonObject o) {
        boolean answered = o.get("LastAnsweredDate").getAsLong() > 0;
        return Api.obj("Id", o.get("Id"), "OutcomeId", o.get("OutcomeId"), "OutcomeValue", o.get("OutcomeValue"),
                "Comment", o.get("Comment"), "Photo", o.get("Photo"), "IsChecked", answered, "LastAnsweredDate", o.get("LastAnsweredDate"));
    }

    private static JsonObject configLocation(JsonObject config, JsonObject location) {
        return Api.byId(config.getAsJsonArray("Locations"), location.get("LocationId").getAsInt());
    }

    private static JsonObject reportedItem(State s, JsonObject item) {
        JsonObject u = s.user(item.get("ReportedUserId").getAsInt());
        JsonObject out = item.deepCopy();
        out.add("ReportedMember", Api.obj("UserId", u.get("Id"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName")));
        return out;
    }

    static JsonObject tail(State s, JsonObject audit) {
        return Api.byId(list(s, "tails"), audit.get("TailId").getAsInt());
    }

    static JsonObject airline(State s, int id) {
        return Api.byId(s.list("reference", "airlines"), id);
    }

    static JsonObject airport(State s, int id) {
        return Api.byId(s.list("reference", "airports"), id);
    }

    static JsonObject model(State s, int id) {
        JsonObject m = Api.byId(list(s, "airplaneModels"), id);
        return Api.obj("Id", m.get("Id"), "Code", m.get("Code"), "BodyType", m.get("BodyType"));
    }

    /** A tail number with its model (AirplaneTailNumber, AirplaneTailNumberWithModel). */
    static JsonObject tailJson(State s, JsonObject t) {
        return Api.obj("Id", t.get("Id"), "Code", t.get("Code"), "AirplaneId", t.get("AirplaneId"), "AirplaneName", t.get("AirplaneName"),
                "RegistrationCode", t.get("Code"), "DiagramUrl", t.get("DiagramUrl"), "Model", model(s, t.get("ModelId").getAsInt()));
    }

    /** AirplaneConfiguration. */
    private static JsonObject airplane(State s, JsonObject t) {
        return Api.obj("Id", t.get("AirplaneId"), "Name", t.get("AirplaneName"), "Code", t.get("Code"),
                "Airline", airline(s, t.get("AirlineId").getAsInt()), "Model", model(s, t.get("ModelId").getAsInt()), "TailNumber", tailJson(s, t));
    }

    static JsonObject missionType(State s, int id) {
        JsonObject t = Api.byId(s.list("reference", "missionTypes"), id);
        return Api.obj("Id", t.get("Id"), "Name", t.get("Name"), "Code", t.get("Code"));
    }

    private static JsonObject company(State s, int id) {
        JsonObject c = Api.byId(s.list("company", "companies"), id);
        return Api.obj("Id", c.get("Id"), "Name", c.get("Name"), "ShortName", c.get("ShortName"), "IsActive", c.get("IsActive"),
                "CompanyLogo", c.get("Logo"));
    }

    /** CompanyUserContact. */
    private static JsonObject contact(State s, JsonObject u) {
        return Api.obj("Id", u.get("Id"), "Email", u.get("Email"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName"),
                "AmazonPhoto", u.get("Photo"), "ActiveCompanyId", u.get("CompanyId"), "Company", company(s, u.get("CompanyId").getAsInt()));
    }

    /** A team mission as the app's Mission reads it, with its Flight. */
    private static JsonObject teamMissionJson(State s, JsonObject tm) {
        JsonObject flight = Api.byId(list(s, "flights"), tm.get("FlightId").getAsInt());
        JsonObject tail = Api.byId(list(s, "tails"), flight.get("TailId").getAsInt());
        String completed = date(Duration.ofMinutes(tm.get("CompletedMinutes").getAsInt()));
        return Api.obj("Id", tm.get("Id"), "MissionId", tm.get("Id"), "Name", tm.get("Name"), "JobId", tm.get("JobId"),
                "Status", tm.get("Status"), "TimeUsed", 0, "AllottedTime", 30, "CreatedDate", date(Duration.ofHours(-3)),
                "AssignedDate", date(Duration.ofHours(-2)), "StartDate", date(Duration.ofHours(-1)), "FinishCleaningDate", completed,
                "CompletedDate", completed, "HasDynamicDuration", false, "MissionType", missionType(s, tm.get("MissionTypeId").getAsInt()),
                "Flight", AuditFlights.flightJson(s, flight), "AirplaneTailNumber", tailJson(s, tail),
                "AirportLocation", Api.byId(list(s, "airportLocations"), tm.get("LocationId").getAsInt()));
    }

    /** The report of a submitted audit: scores per airplane section, the failed outcomes, the team. */
    private static JsonObject report(State s, JsonObject a) {
        JsonObject config = configuration(s, tail(s, a)), tm = teamMission(s, a);
        JsonArray sections = new JsonArray(), failedItems = new JsonArray(), failedIds = new JsonArray();
        int passed = 0, failed = 0;
        boolean partial = false;
        for (JsonElement se : config.getAsJsonArray("Sections")) {
            JsonObject section = se.getAsJsonObject();
            int sectionPassed = 0, sectionFailed = 0;
            boolean observed = false;
            for (JsonElement e : locations(s, a)) {
                JsonObject l = e.getAsJsonObject(), cl = configLocation(config, l);
                if (!cl.get("SectionId").equals(section.get("Id")) || !l.get("IsAudited").getAsBoolean()) continue;
                partial |= !l.get("IsChecked").getAsBoolean();
                if (!l.get("IsChecked").getAsBoolean()) continue;
                observed = true;
                for (JsonElement oe : l.getAsJsonArray("Outputs")) {
                    JsonObject o = oe.getAsJsonObject();
                    int value = o.get("OutcomeValue").isJsonNull() ? 0 : o.get("OutcomeValue").getAsInt();
                    if (value == PASS) sectionPassed++;
                    if (value != FAIL) continue;
                    sectionFailed++;
                    failedIds.add(o.get("Id"));
                    JsonObject outcome = Api.byId(Api.byId(config.getAsJsonArray("Processes"), o.get("ProcessId").getAsInt())
                            .getAsJsonArray("Outcomes"), o.get("OutcomeId").getAsInt());
                    failedItems.add(Api.obj("ItemName", outcome.get("Name"), "LocationName", locationName(cl),
                            "LocationRowNumber", cl.get("RowNumber").getAsString(), "AuditItemOutputId", o.get("Id"),
                            "SectionId", section.get("Id"), "OutputDescription", outcome.get("Description"),
                            "Comment", o.get("Comment"), "Photo", o.get("Photo")));
                }
            }
            passed += sectionPassed;
            failed += sectionFailed;
            sections.add(Api.obj("Id", section.get("Id"), "Name", section.get("Name"), "ShortName", section.get("ShortName"),
                    "RefCode", section.get("RefCode"), "IsObserved", observed, "IsPassed", sectionFailed == 0,
                    "OverallScore", sectionPassed + sectionFailed == 0 ? null : (double) sectionPassed / (sectionPassed + sectionFailed)));
        }
        double score = passed + failed == 0 ? 1.0 : (double) passed / (passed + failed);
        JsonArray members = new JsonArray();
        if (tm != null) {
            for (JsonElement id : tm.getAsJsonArray("MemberIds")) {
                JsonObject u = s.user(id.getAsInt());
                members.add(Api.obj("UserId", u.get("Id"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName"),
                        "Photo", u.get("Photo"), "Position", u.get("JobTitle"), "SubPosition", 0, "OverallScore", score,
                        "FailedOutcomes", failedIds));
            }
        }
        JsonObject tail = tail(s, a);
        return Api.obj("Id", a.get("ReportId"), "MissionAuditId", a.get("Id"), "TeamMissionId", tm == null ? 0 : tm.get("Id"),
                "DateCreated", a.get("AuditCompleteDate"), "IsPartialAudit", partial, "IsPassed", failed == 0, "AuditScore", score,
                "MoreInfo", a.get("MoreInfo"), "JobName", Api.byId(s.list("company", "jobs"), a.get("JobId").getAsInt()).get("Name"),
                "AirplaneConfiguration", airplane(s, tail), "MissionType", missionType(s, a.get("MissionTypeId").getAsInt()),
                "AirportCode", airport(s, a.get("AirportId").getAsInt()).get("Code"), "Auditor", contact(s, s.user(a.get("CreatorId").getAsInt())),
                "Flight", tm == null ? null : AuditFlights.flightJson(s, Api.byId(list(s, "flights"), tm.get("FlightId").getAsInt())),
                "AirplaneSectionScores", sections, "TeamTaskScores", new JsonArray(), "Members", members, "FailedItems", failedItems);
    }

    private static String locationName(JsonObject cl) {
        return "Seat".equals(Api.str(cl, "TypeName")) ? Api.str(cl, "Letter") : Api.str(cl, "Name");
    }

    static java.util.List<String> strings(JsonArray a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    /** A UTC date as the app parses it, now plus the offset. */
    static String date(Duration offset) {
        return Instant.now().plus(offset).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** An empty reply, which the app's Retrofit calls read as a null body. */
    static Api.Reply noContent() {
        Api.Reply reply = new Api.Reply(null);
        reply.status = 204;
        return reply;
    }
}
