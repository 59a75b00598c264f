package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for NewsService's count of what is new for the signed-in user (the bottom bar's
 * badges): the user's pending counts of the asked types (UpdateType codes joined by "_"), each
 * with its job (seed/badges.json "pending": UserId, Type, Count, JobId).
 */
final class Badges implements Api.Area {

    @Override
    public void register(Api api) {
        api.get("/NewsService/news/updates/count/{token}", r -> {
            String types = r.q("types");
            if (types == null || types.isEmpty()) throw Api.error(400, "RequestParameter.Missing", "No types");
            Set<Integer> asked = new HashSet<>();
            for (String t : types.split("_")) {
                try {
                    asked.add(Integer.parseInt(t));
                } catch (NumberFormatException e) {
                    throw Api.error(400, "RequestParameter.InvalidValue", "types is not a list of numbers: " + types);
                }
            }
            JsonArray updates = new JsonArray();
            for (JsonElement e : r.state.list("badges", "pending")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("UserId").getAsInt() == r.userId() && asked.contains(p.get("Type").getAsInt())) {
                    updates.add(Api.obj("Type", p.get("Type"), "Count", p.get("Count"), "JobId", p.get("JobId")));
                }
            }
            return Api.obj("Updates", updates);
        });
    }
}
