package stubserver;

import com.google.gson.JsonObject;

/**
 * Stands in for the main API's UtilService: the version check and the profile photo upload (kept
 * in the image store).
 */
final class UtilService implements Api.Area {

    @Override
    public void register(Api api) {
        // The version numbers (seed/company.json "version"); the app compares its versionCode with them.
        api.get("/UtilService/checkversion/v", r -> r.state.area("company").get("version"));
        api.post("/UtilService/UpdateProfilePhoto/{token}/u", r -> {
            JsonObject u = r.state.user(r.qi("userid", r.userId()));
            if (u == null) throw Api.error(400, "User.NotFound", "No user " + r.q("userid"));
            if (r.body.length == 0) throw Api.error(400, "Request.InvalidBody", "No photo");
            String key = "users/" + u.get("Id").getAsInt() + "-" + r.state.newId() + ".jpg";
            r.state.images.put(key, r.body);
            u.addProperty("Photo", key);
            return Api.result(true, key, u.get("Id").getAsInt());
        });
    }
}
