package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stands in for the main API's TeamService: a lead's team for a job (seed/missions.json "teams":
 * Id is the team, GroupId its team job group, Members in position order, the lead first, and
 * Invited, users of the group who haven't joined it), made, joined, left, grown and shrunk by the
 * calls.
 */
final class TeamService implements Api.Area {

    @Override
    public void register(Api api) {
        // The caller's place in their team for the job; an empty body when they have none.
        api.get("/TeamService/myteammember/V2/{token}", r -> {
            JsonObject team = teamOf(r.state, r.userId(), r.qi("job", -1));
            return team == null ? null : myTeamData(r.state, team, r.userId());
        });
        registerTeams(api);
    }

    private static void registerTeams(Api api) {
        // Makes the user lead of a new team for the job; one who is in another lead's team is
        // offered to join it (409 TeamJobGroupHasLead, with its TeamJobGroupId).
        api.post("/TeamService/team/makelead/V2/{token}", r -> {
            int job = r.qi("job", -1), userId = r.qi("userId", r.userId());
            if (userId != r.userId() || !MissionService.hasLeadRight(r.user, job)) {
                throw Api.error(403, "Team.UserDoesNotHaveLeadPosition", "No lead right for the job");
            }
            JsonObject team = teamOf(r.state, userId, job);
            if (team != null && team.get("LeadId").getAsInt() != userId) {
                Api.HttpError e = Api.error(409, "TeamMember.TeamJobGroupHasLead", "You are in " + team.get("Name").getAsString()
                        + ", which has a lead");
                e.body.addProperty("Metadata", Api.obj("TeamJobGroupId", team.get("GroupId")).toString());
                throw e;
            }
            if (team == null) {
                int id = r.state.newId();
                JsonArray members = new JsonArray();
                members.add(userId);
                team = Api.obj("Id", id, "GroupId", r.state.newId(), "Name", r.user.get("FirstName").getAsString() + "'s team",
                        "JobId", job, "LeadId", userId, "Members", members, "Invited", new JsonArray());
                r.state.list(Missions.AREA, "teams").add(team);
            }
            JsonArray members = new JsonArray();
            for (JsonElement e : team.getAsJsonArray("Members")) members.add(myTeamData(r.state, team, e.getAsInt()));
            return Api.obj("Id", team.get("GroupId"), "TeamId", team.get("Id"), "Name", team.get("Name"), "Members", members);
        });
        // Joins the team job group (one invited to it takes the next position).
        api.post("/TeamService/joinjobgroup/{token}", r -> {
            JsonObject team = byGroup(r.state, r.qi("teamJobGroup", -1));
            JsonObject current = teamOf(r.state, r.userId(), r.qi("job", -1));
            if (current != null && current != team) throw Api.error(409, "TeamMember.MemberInOtherTeam", "Already in another team");
            remove(team.getAsJsonArray("Invited"), r.userId());
            if (!Api.has(team.getAsJsonArray("Members"), r.userId())) team.getAsJsonArray("Members").add(r.userId());
            return Api.obj("Success", true, "Dto", myTeamData(r.state, team, r.userId()));
        });
        // Leaves the team of the job; the lead leaving disbands it.
        api.post("/TeamService/teammember/leave/{token}", r -> {
            JsonObject team = teamOf(r.state, r.userId(), r.qi("job", -1));
            if (team == null) throw Api.error(404, "Team.NotFound", "Not in a team for the job");
            if (team.get("LeadId").getAsInt() == r.userId()) {
                r.state.list(Missions.AREA, "teams").remove(team);
            } else {
                remove(team.getAsJsonArray("Members"), r.userId());
                remove(team.getAsJsonArray("Invited"), r.userId());
            }
            return Api.result(true, "", team.get("Id").getAsInt());
        });
        api.get("/TeamService/team/leadteam/{token}", r -> {
            JsonObject team = teamOf(r.state, r.userId(), r.qi("job", -1));
            if (team == null || team.get("LeadId").getAsInt() != r.userId()) throw Api.error(404, "Team.NotFound", "Leads no team");
            return Api.obj("Id", team.get("GroupId"), "Name", team.get("Name"));
        });
        // The members of a team job group (the app sends the group as teamId).
        api.get("/TeamService/teammembers/{token}", r -> {
            JsonObject team = byGroup(r.state, r.qi("teamId", -1));
            JsonArray out = new JsonArray();
            for (JsonElement e : team.getAsJsonArray("Members")) out.add(teamMember(r.state, team, r.state.user(e.getAsInt())));
            return out;
        });
        // Users of the job not in the caller's team: at the airport, or whose name holds the search term.
        api.get("/TeamService/potentialteammembers/{token}", r -> {
            int job = r.qi("job", -1), airport = r.qi("airport", -1), page = Math.max(r.qi("page", 1), 1), count = r.qi("pageCount", 10);
            String term = r.q("searchTerm") == null ? null : r.q("searchTerm").toLowerCase();
            JsonObject mine = teamOf(r.state, r.userId(), job);
            JsonArray all = new JsonArray();
            for (JsonElement e : r.state.list("users", "users")) {
                JsonObject u = e.getAsJsonObject();
                int id = u.get("Id").getAsInt();
                boolean hasJob = false;
                for (JsonElement j : u.getAsJsonArray("Jobs")) hasJob |= j.getAsJsonObject().get("JobId").getAsInt() == job;
                String name = (u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString()).toLowerCase();
                if (!hasJob || id == r.userId() || mine != null && Api.has(mine.getAsJsonArray("Members"), id)
                        || (term != null ? !name.contains(term) : u.get("AirportId").getAsInt() != airport)) continue;
                JsonObject other = teamOf(r.state, id, job);
                all.add(teamMember(r.state, other, u));
            }
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) list.add(all.get(i));
            return Api.obj("list", list, "TotalCount", all.size());
        });
        // The lead adds a user to the team; one in another team can't be (409, AddTeammateServerResult with that team's SourceLead).
        api.post("/TeamService/addmember/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject team = leadsGroup(r, body.get("TeamId").getAsInt());
            int userId = body.get("UserId").getAsInt();
            JsonObject other = teamOf(r.state, userId, team.get("JobId").getAsInt());
            if (other != null && other != team) {
                JsonObject lead = r.state.user(other.get("LeadId").getAsInt());
                Api.Reply reply = new Api.Reply(Api.obj("Success", false, "Message", "The user is in " + other.get("Name").getAsString(),
                        "ErrorCode", "TeamMember.MemberInOtherTeam", "ContinuationCode", null, "SourceLead",
                        Api.obj("Id", lead.get("Id"), "FirstName", lead.get("FirstName"), "LastName", lead.get("LastName"))));
                reply.status = 409;
                return reply;
            }
            if (!Api.has(team.getAsJsonArray("Members"), userId)) team.getAsJsonArray("Members").add(userId);
            return Api.obj("Success", true, "Message", "", "ErrorCode", null, "ContinuationCode", null);
        });
        api.post("/TeamService/removemember/{token}", r -> {
            JsonObject body = r.jsonObject();
            JsonObject team = leadsGroup(r, body.get("TeamId").getAsInt());
            int userId = body.get("UserId").getAsInt();
            if (userId == r.userId()) throw Api.error(409, "Request.InvalidOperation", "The lead can't remove themselves");
            remove(team.getAsJsonArray("Members"), userId);
            return Api.result(true, "", userId);
        });
    }

    /** The team job group the caller leads, 403 otherwise. */
    private static JsonObject leadsGroup(Api.Req r, int group) {
        JsonObject team = byGroup(r.state, group);
        if (team.get("LeadId").getAsInt() != r.userId()) throw Api.error(403, "Team.UserDoesNotHaveLeadPosition", "Not the team's lead");
        return team;
    }

    static JsonObject byGroup(State s, int group) {
        for (JsonElement e : s.list(Missions.AREA, "teams")) {
            if (e.getAsJsonObject().get("GroupId").getAsInt() == group) return e.getAsJsonObject();
        }
        throw Api.error(404, "Team.NotFound", "No team " + group);
    }

    private static void remove(JsonArray ids, int id) {
        for (int i = 0; i < ids.size(); i++) if (ids.get(i).getAsInt() == id) ids.remove(i--);
    }

    /** A TeamMember (read by Gson as well as by its JSON constructor): the user and their place in the team, if any. */
    static JsonObject teamMember(State s, JsonObject team, JsonObject u) {
        int position = team == null ? 0 : position(team, u.get("Id").getAsInt());
        JsonObject airport = Api.byId(s.list("reference", "airports"), u.get("AirportId").getAsInt());
        return Api.obj("UserId", u.get("Id"), "Id", u.get("CompanyUserId"), "FirstName", u.get("FirstName"), "LastName", u.get("LastName"),
                "Email", u.get("Email"), "AmazonPhoto", u.get("Photo"), "JobTitle", u.get("JobTitle"), "AirportId", u.get("AirportId"),
                "AirportCode", airport.get("Code"), "CurrentPositionId", position, "PositionId", position,
                "CurrentPositionName", s.list(Missions.AREA, "positions").get(position), "SubPosition", 0, "XPLevelName", 3,
                "IsLead", team != null && team.get("LeadId").getAsInt() == u.get("Id").getAsInt(), "IsActive", true,
                "IsInAnotherTeam", team != null, "TeamId", team == null ? null : team.get("GroupId"));
    }

    /** The team of the job the user is in or invited to, or null. */
    static JsonObject teamOf(State s, int userId, int job) {
        for (JsonElement e : s.list(Missions.AREA, "teams")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("JobId").getAsInt() == job && (Api.has(t.getAsJsonArray("Members"), userId)
                    || Api.has(t.getAsJsonArray("Invited"), userId))) return t;
        }
        return null;
    }

    /** The user's position in the team: 1 (A) is the lead's, 0 that of one invited who hasn't joined. */
    static int position(JsonObject team, int userId) {
        JsonArray members = team.getAsJsonArray("Members");
        for (int i = 0; i < members.size(); i++) if (members.get(i).getAsInt() == userId) return i + 1;
        return 0;
    }

    /** MyTeamData: the user's position in the team. */
    static JsonObject myTeamData(State s, JsonObject team, int userId) {
        JsonArray members = team.getAsJsonArray("Members");
        int position = position(team, userId);
        boolean lead = team.get("LeadId").getAsInt() == userId;
        return Api.obj("UserId", userId, "CurrentPositionId", position,
                "CurrentPositionName", s.list(Missions.AREA, "positions").get(position), "SubPosition", 0,
                "TeamId", team.get("Id"), "TeamJobGroupId", team.get("GroupId"), "IsLead", lead, "TeamSize", members.size(),
                "TeamJobGroupHasAnotherLead", !lead);
    }
}
