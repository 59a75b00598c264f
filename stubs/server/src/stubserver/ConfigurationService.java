package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Predicate;

/**
 * Stands in for the main API's ConfigurationService reference data: airlines, airports, task
 * types, mission types, languages, the company's appearance settings and the phone number of a
 * device (seed/reference.json, seed/company.json, seed/users.json "phones").
 */
final class ConfigurationService implements Api.Area {

    @Override
    public void register(Api api) {
        api.get("/ConfigurationService/airlines/{token}", r -> r.state.list("reference", "airlines"));
        api.get("/ConfigurationService/airports/{token}", r -> r.state.list("reference", "airports"));
        api.get("/ConfigurationService/tasktypes/{token}", r -> r.state.list("reference", "taskTypes"));
        // The types of the job asked for, or of all the caller's jobs when it names none of them.
        api.get("/ConfigurationService/missiontypes/{token}", r -> {
            int job = r.qi("job", -1);
            return missionTypes(r, t -> hasJob(r.user, job) ? Api.has(t.getAsJsonArray("JobIds"), job) : userHasAny(r.user, t));
        });
        api.get("/ConfigurationService/missionTypesForCurrentUser/{token}", r -> missionTypes(r, t -> userHasAny(r.user, t)));
        api.get("/ConfigurationService/languages/{token}", r -> r.state.list("company", "languages"));
        api.get("/ConfigurationService/company/appearanceSettings/{token}", r -> r.state.area("company").get("appearance"));
        api.get("/ConfigurationService/phone/info/{key}", r -> {
            if (!r.var("key").equals(Api.str(r.state.area("company"), "phoneInfoKey"))) {
                throw Api.error(401, "Request.InvalidKey", "Unknown key");
            }
            JsonObject p = phone(r.state, r.q("imei"));
            return p != null ? p : Api.obj("PhoneNumber", null, "PhoneNumberSource", null);
        });
    }

    /** The phone entry of a device, or null. */
    static JsonObject phone(State s, String imei) {
        for (JsonElement e : s.list("users", "phones")) {
            if (e.getAsJsonObject().get("Imei").getAsString().equals(imei)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray missionTypes(Api.Req r, Predicate<JsonObject> keep) {
        return Api.filter(r.state.list("reference", "missionTypes"), keep);
    }

    private static boolean hasJob(JsonObject user, int job) {
        for (JsonElement e : user.getAsJsonArray("Jobs")) if (e.getAsJsonObject().get("JobId").getAsInt() == job) return true;
        return false;
    }

    private static boolean userHasAny(JsonObject user, JsonObject type) {
        for (JsonElement e : user.getAsJsonArray("Jobs")) {
            if (Api.has(type.getAsJsonArray("JobIds"), e.getAsJsonObject().get("JobId").getAsInt())) return true;
        }
        return false;
    }
}
