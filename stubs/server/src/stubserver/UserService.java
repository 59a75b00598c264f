package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the main API's UserService: sign-in and sessions, account info, jobs, language,
 * lock pattern and current airport (users from seed/users.json).
 */
final class UserService implements Api.Area {

    @Override
    public void register(Api api) {
        api.post("/UserService/login", this::login);
        api.get("/UserService/checkloggedin/{t}",
                r -> Api.obj("Token", r.state.sessions.containsKey(r.var("t")) ? r.var("t") : ""));
        api.post("/UserService/logout/{token}", r -> {
            r.state.sessions.remove(r.var("token"));
            FirebaseTree.set(r.state, List.of("users", String.valueOf(r.userId()), "loggedIn"), Api.GSON.toJsonTree(false));
            return Api.result(true, "", r.userId());
        });
        api.get("/UserService/user/{token}/accountinfo", this::accountInfo);
        api.get("/UserService/userjobs/{token}", this::userJobs);
        api.post("/UserService/user/{token}/currentlanguage", r -> {
            JsonObject lang = language(r.state, r.qi("language", -1));
            if (lang == null) throw Api.error(400, "User.LanguageNotFound", "No language " + r.q("language"));
            r.user.add("LanguageId", lang.get("CompanyLanguageId"));
            return Api.obj("Language", lang.get("Culture"));
        });
        api.post("/UserService/updatelockpattern/{token}/{hash}", r -> {
            r.user.addProperty("LockPatternHash", r.var("hash"));
            return Api.result(true, "", r.userId());
        });
        api.post("/UserService/user/{token}/currentairport", r -> {
            int airport = r.qi("airportid", -1);
            if (!Api.has(r.state.company().getAsJsonArray("AirportIds"), airport)) {
                throw Api.error(400, "RequestParameter.InvalidValue", "The company serves no airport " + airport);
            }
            r.user.addProperty("AirportId", airport);
            return Api.result(true, "", airport);
        });
    }

    /**
     * Compares the SHA-1 hex the app sends (of the password, or of the lock pattern) with the
     * user's. A lock-pattern sign-in of a user who has none answers an empty token with
     * HasLockPattern false, which the app reads as "no pattern set".
     */
    private Object login(Api.Req r) {
        JsonObject body = r.jsonObject();
        String email = Api.str(body, "Email");
        JsonObject u = email == null ? null : r.state.userByEmail(email);
        if (u == null) throw Api.error(400, "User.NotFound", "No account for " + email);
        String password = Api.str(body, "PasswordHash"), pattern = Api.str(body, "LockPatternHash");
        String userPattern = Api.str(u, "LockPatternHash");
        if (password == null && pattern != null && userPattern == null) {
            return Api.obj("Token", "", "FirstName", u.get("FirstName"), "LastName", u.get("LastName"), "UserId", u.get("Id"),
                    "IsValidEmail", u.get("IsValidEmail"), "HasLockPattern", false);
        }
        boolean ok = password != null ? password.equalsIgnoreCase(Api.str(u, "PasswordHash"))
                : pattern != null && pattern.equalsIgnoreCase(userPattern);
        if (!ok) {
            throw Api.error(400, "User.InvalidCredentials",
                    "The e-mail or " + (password != null ? "password" : "lock pattern") + " is incorrect");
        }
        String imei = Api.str(body, "Imei"), phone = Api.str(body, "PhoneNumber");
        if (imei != null && phone != null && !phone.isEmpty()) {
            JsonArray phones = r.state.list("users", "phones");
            phones.remove(ConfigurationService.phone(r.state, imei));
            phones.add(Api.obj("Imei", imei, "PhoneNumber", phone, "PhoneNumberSource", body.get("PhoneFlag")));
        }
        int id = u.get("Id").getAsInt();
        FirebaseTree.set(r.state, List.of("users", String.valueOf(id), "loggedIn"), Api.GSON.toJsonTree(true));
        JsonObject company = r.state.company();
        return Api.obj("Token", r.state.startSession(id), "FirebaseToken", UUID.randomUUID().toString(),
                "FirstName", u.get("FirstName"), "LastName", u.get("LastName"), "UserId", id, "Photo", u.get("Photo"),
                "TemporaryPassword", u.get("TemporaryPassword"), "UserMustChangePassword", u.get("MustChangePassword"),
                "UserMustEnterSecurityQuestions", u.get("MustEnterSecurityQuestions"), "IsValidEmail", u.get("IsValidEmail"),
                "HasLockPattern", userPattern != null, "ActiveCompanyId", company.get("Id"),
                "FeatureFlags", company.get("FeatureFlags"));
    }

    /** UserAccountInfo; UtcServerTimeOffset is the server's UTC time less the clientdatetime sent, in seconds. */
    private Object accountInfo(Api.Req r) {
        JsonObject u = r.user, company = r.state.company();
        int offset = 0;
        String client = r.q("clientdatetime");
        if (client != null) {
            try {
                LocalDateTime sent = LocalDateTime.parse(client.trim().replace(' ', 'T').replaceAll("(Z|[+-]\\d\\d:?\\d\\d)$", ""));
                offset = (int) Duration.between(sent, LocalDateTime.now(ZoneOffset.UTC)).getSeconds();
            } catch (RuntimeException e) {
                throw Api.error(400, "RequestParameter.InvalidValue", "clientdatetime is not a date: " + client);
            }
        }
        JsonArray roles = Api.filter(r.state.list("company", "roles"),
                role -> Api.has(u.getAsJsonArray("RoleIds"), role.get("RoleId").getAsInt()));
        return Api.obj("CurrentCompanyId", company.get("Id"), "CompanyName", company.get("Name"),
                "CurrentCompanyUserId", u.get("CompanyUserId"), "CompanyLogo", company.get("Logo"),
                "UserLanguage", language(r.state, u.get("LanguageId").getAsInt()),
                "JobTitle", u.get("JobTitle"), "Rights", u.get("AccountRights"), "UtcServerTimeOffset", offset,
                "CurrentUserAirport", Api.byId(r.state.list("reference", "airports"), u.get("AirportId").getAsInt()),
                "Roles", roles, "ViewCompleteProfile", company.get("ViewCompleteProfile"));
    }

    /** The UserJobs of user "userid" (the caller by default): Id, Job (with its SupervisorJob), Rights. */
    private Object userJobs(Api.Req r) {
        JsonObject u = r.state.user(r.qi("userid", r.userId()));
        if (u == null) throw Api.error(400, "User.NotFound", "No user " + r.q("userid"));
        JsonArray out = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("Jobs")) {
            JsonObject uj = e.getAsJsonObject();
            JsonArray rights = Api.filter(r.state.list("company", "rights"),
                    right -> Api.has(uj.getAsJsonArray("RightIds"), right.get("Id").getAsInt()));
            out.add(Api.obj("Id", uj.get("Id"), "Job", job(r.state, uj.get("JobId").getAsInt()), "Rights", rights));
        }
        return out;
    }

    private static JsonObject language(State s, int id) {
        for (JsonElement e : s.list("company", "languages")) {
            if (e.getAsJsonObject().get("CompanyLanguageId").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** A job as the app's Job reads it: Id, Code, Name, SupervisorJob. */
    static JsonObject job(State s, int id) {
        JsonObject j = Api.byId(s.list("company", "jobs"), id);
        JsonElement sup = j.get("SupervisorJobId");
        return Api.obj("Id", j.get("Id"), "Code", j.get("Code"), "Name", j.get("Name"),
                "SupervisorJob", sup == null || sup.isJsonNull() ? null : job(s, sup.getAsInt()));
    }
}
