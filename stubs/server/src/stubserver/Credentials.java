package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * Stands in for the main API's credential calls of ProfileService: the set-up a sign-in may ask
 * for (new password and lock pattern, the security questions and the user's answers) and the
 * reset of a forgotten password or pattern (a reset token for an e-mail, the user's questions
 * answered one by one, then the new password or pattern). Questions and answers from
 * seed/credentials.json; answers are compared trimmed and without regard to case.
 */
final class Credentials implements Api.Area {

    @Override
    public void register(Api api) {
        api.post("/ProfileService/confirmcredentials/{token}", r -> {
            if (!setCredentials(r.user, r.q("p"), r.q("l"))) throw Api.error(400, "RequestParameter.Missing", "No password or pattern");
            r.user.addProperty("TemporaryPassword", false);
            r.user.addProperty("MustChangePassword", false);
            r.state.sessions.remove(r.var("token"));
            return Api.result(true, r.state.startSession(r.userId()), r.userId());
        });
        api.get("/ProfileService/securityquestions/predefined/{token}",
                r -> Api.filter(r.state.list("credentials", "questions"), q -> q.get("IsPredefined").getAsBoolean()));
        api.post("/ProfileService/securityquestions/useranswers/update/{token}", r -> {
            JsonArray sent = r.json().getAsJsonArray();
            JsonArray answers = r.state.list("credentials", "answers");
            for (JsonElement e : sent) {
                int question = e.getAsJsonObject().getAsJsonObject("Question").get("Id").getAsInt();
                if (Api.byId(r.state.list("credentials", "questions"), question) == null) {
                    throw Api.error(400, "SecurityQuestion.NotFound", "No question " + question);
                }
            }
            for (Iterator<JsonElement> it = answers.iterator(); it.hasNext(); ) {
                if (it.next().getAsJsonObject().get("UserId").getAsInt() == r.userId()) it.remove();
            }
            for (JsonElement e : sent) {
                JsonObject a = e.getAsJsonObject();
                answers.add(Api.obj("UserId", r.userId(), "QuestionId", a.getAsJsonObject("Question").get("Id"),
                        "Answer", norm(Api.str(a, "Answer"))));
            }
            r.user.addProperty("MustEnterSecurityQuestions", false);
            return Api.result(true, "", r.userId());
        });
        // A reset token for the account of the e-mail in the path; Success false for an unknown one.
        api.post("/ProfileService/credentialsreset/init/{email}", r -> {
            JsonObject u = r.state.userByEmail(r.var("email"));
            if (u == null) return Api.result(false, "No account for " + r.var("email"), 0);
            String reset = UUID.randomUUID().toString().replace("-", "");
            resets(r.state).add(reset, Api.obj("UserId", u.get("Id"), "Answered", new JsonArray()));
            return Api.result(true, reset, u.get("Id").getAsInt());
        });
        api.get("/ProfileService/securityquestions/user/{reset}", r -> {
            int user = reset(r).get("UserId").getAsInt();
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("credentials", "answers")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("UserId").getAsInt() == user) out.add(Api.byId(r.state.list("credentials", "questions"), a.get("QuestionId").getAsInt()));
            }
            return out;
        });
        api.post("/ProfileService/securityquestions/validateuseranswer/{reset}", r -> {
            JsonObject reset = reset(r), body = r.jsonObject();
            int question = body.getAsJsonObject("Question").get("Id").getAsInt();
            JsonObject answer = answer(r.state, reset.get("UserId").getAsInt(), question);
            if (answer == null || !answer.get("Answer").getAsString().equals(norm(Api.str(body, "Answer")))) {
                return Api.result(false, "SecurityAnswer.Incorrect", question);
            }
            if (!Api.has(reset.getAsJsonArray("Answered"), question)) reset.getAsJsonArray("Answered").add(question);
            return Api.result(true, "", question);
        });
        // Only once every question of the user is answered; the reset token is then used up.
        api.post("/ProfileService/credentialsreset/complete/{reset}", r -> {
            JsonObject reset = reset(r);
            int user = reset.get("UserId").getAsInt();
            for (JsonElement e : r.state.list("credentials", "answers")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("UserId").getAsInt() == user && !Api.has(reset.getAsJsonArray("Answered"), a.get("QuestionId").getAsInt())) {
                    throw Api.error(403, "SecurityAnswer.Missing", "Not every security question is answered");
                }
            }
            if (!setCredentials(r.state.user(user), r.q("p"), r.q("l"))) throw Api.error(400, "RequestParameter.Missing", "No password or pattern");
            resets(r.state).remove(r.var("reset"));
            return Api.result(true, "", user);
        });
    }

    private static boolean setCredentials(JsonObject user, String passwordHash, String patternHash) {
        if (passwordHash != null && !passwordHash.isEmpty()) user.addProperty("PasswordHash", passwordHash.toLowerCase());
        if (patternHash != null && !patternHash.isEmpty()) user.addProperty("LockPatternHash", patternHash.toLowerCase());
        return passwordHash != null && !passwordHash.isEmpty() || patternHash != null && !patternHash.isEmpty();
    }

    private static JsonObject resets(State s) {
        JsonObject area = s.area("credentials");
        if (!area.has("resets")) area.add("resets", new JsonObject());
        return area.getAsJsonObject("resets");
    }

    private static JsonObject reset(Api.Req r) {
        JsonElement reset = resets(r.state).get(r.var("reset"));
        if (reset == null) throw Api.error(401, "CredentialsReset.InvalidToken", "The reset token is unknown or used");
        return reset.getAsJsonObject();
    }

    private static JsonObject answer(State s, int user, int question) {
        for (JsonElement e : s.list("credentials", "answers")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("UserId").getAsInt() == user && a.get("QuestionId").getAsInt() == question) return a;
        }
        return null;
    }

    private static String norm(String answer) {
        return answer == null ? "" : answer.trim().toLowerCase();
    }
}
