package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the main API's task resources and provisioning (seed/resources.json): the airplane
 * sections, a task's processes with their outcomes and its tools for a mission type and airline,
 * the combinations the searches may pick, the provisioning items of an airline, mission type and
 * section, and the pictures of outcomes (pass and fail), tools and provisioning items.
 */
final class ResourcesService implements Api.Area {

    /** The app's ResourceType ordinals. */
    private static final int TOOL = 1, OUTCOME = 2, PROVISIONING = 3;

    @Override
    public void register(Api api) {
        api.get("/ConfigurationService/airplanesections/{token}", r -> r.state.list("resources", "airplaneSections"));
        api.get("/ConfigurationService/taskoutcomes/{token}", r -> taskResources(r, "Processes"));
        api.get("/ConfigurationService/tasktools/{token}", r -> taskResources(r, "Tools"));
        // Every task type, mission type and airline that has resources.
        api.get("/ConfigurationService/taskresources/{token}/filter", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("resources", "taskResources")) {
                JsonObject t = e.getAsJsonObject();
                for (JsonElement m : t.getAsJsonArray("MissionTypeIds")) {
                    for (JsonElement a : t.getAsJsonArray("AirlineIds")) {
                        out.add(Api.obj("TaskTypeId", t.get("TaskTypeId"), "MissionTypeId", m, "AirlineId", a));
                    }
                }
            }
            return out;
        });
        // Every airline, mission type and section that has a provisioning item.
        api.get("/ConfigurationService/provisioning/{token}/filter", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("resources", "provisioning")) {
                JsonObject p = e.getAsJsonObject();
                for (JsonElement a : p.getAsJsonArray("AirlineIds")) {
                    for (JsonElement m : p.getAsJsonArray("MissionTypeIds")) {
                        for (JsonElement s : p.getAsJsonArray("AirplaneSectionIds")) {
                            out.add(Api.obj("AirlineId", a, "MissionTypeId", m, "AirplaneSectionId", s));
                        }
                    }
                }
            }
            return out;
        });
        api.get("/ConfigurationService/provisioning/{token}/search", r -> {
            int airline = r.qi("airlineId", -1), section = r.qi("sectionId", -1), missionType = r.qi("missionTypeId", -1);
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : r.state.list("resources", "provisioning")) {
                JsonObject p = e.getAsJsonObject();
                if (Api.has(p.getAsJsonArray("AirlineIds"), airline) && Api.has(p.getAsJsonArray("AirplaneSectionIds"), section)
                        && Api.has(p.getAsJsonArray("MissionTypeIds"), missionType)) items.add(p);
            }
            items.sort(Comparator.comparingInt(p -> p.get("Rank").getAsInt()));
            return items;
        });
        // type = ResourceType ordinal, resource = its id, failed = the fail picture of an outcome.
        // The size asked for is not applied: the stored picture is served. No picture: an empty body.
        api.get("/UtilService/taskresource/{token}/picture", r -> {
            int type = r.qi("type", -1), id = r.qi("resource", -1);
            JsonObject found = null;
            String key = null;
            if (type == PROVISIONING) {
                found = Api.byId(r.state.list("resources", "provisioning"), id);
                key = found == null ? null : Api.str(found, "Photo");
            } else if (type == TOOL || type == OUTCOME) {
                for (JsonElement e : r.state.list("resources", "taskResources")) {
                    JsonObject t = e.getAsJsonObject();
                    if (type == TOOL && found == null) found = Api.byId(t.getAsJsonArray("Tools"), id);
                    if (type == OUTCOME) {
                        for (JsonElement p : t.getAsJsonArray("Processes")) {
                            if (found == null) found = Api.byId(p.getAsJsonObject().getAsJsonArray("Outcomes"), id);
                        }
                    }
                }
                if (found != null) key = Api.str(found, type == TOOL ? "Photo" : "true".equals(r.q("failed")) ? "FailPhoto" : "PassPhoto");
            }
            if (found == null) throw Api.error(404, "TaskResource.NotFound", "No resource " + id + " of type " + type);
            byte[] bytes = key == null ? null : r.state.images.get(key);
            return bytes != null ? bytes : new byte[0];
        });
    }

    /** The processes or tools of the task type for the mission type and airline asked for (any airplane). */
    private static JsonArray taskResources(Api.Req r, String kind) {
        int taskType = r.qi("taskTypeId", -1), missionType = r.qi("missionTypeId", -1), airline = r.qi("airlineid", -1);
        JsonArray out = new JsonArray();
        for (JsonElement e : r.state.list("resources", "taskResources")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("TaskTypeId").getAsInt() == taskType && Api.has(t.getAsJsonArray("MissionTypeIds"), missionType)
                    && Api.has(t.getAsJsonArray("AirlineIds"), airline)) {
                out.addAll(t.getAsJsonArray(kind));
            }
        }
        return out;
    }
}
