package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stands in for the main API's CompanyService: the airlines and airports the signed-in user's
 * company serves, the user's favourite airlines, the company's active jobs and the companies that
 * service an airline at an airport (seed/company.json, seed/reference.json).
 */
final class CompanyService implements Api.Area {

    @Override
    public void register(Api api) {
        api.get("/CompanyService/companies/{token}/servicedAirlines", r -> servedAirlines(r.state));
        api.get("/CompanyService/companies/airports/{token}", r -> Api.filter(r.state.list("reference", "airports"),
                a -> Api.has(r.state.company().getAsJsonArray("AirportIds"), a.get("Id").getAsInt())));
        api.get("/CompanyService/servicedairlines/favorites/{token}", r -> Api.filter(r.state.list("reference", "airlines"),
                a -> Api.has(r.user.getAsJsonArray("FavoriteAirlineIds"), a.get("Id").getAsInt())));
        // favairlineids=a_b_c; only airlines the company serves are kept.
        api.post("/CompanyService/servicedairlines/favoritesupdate/{token}", r -> {
            JsonArray ids = new JsonArray();
            String list = r.q("favairlineids");
            if (list != null && !list.isEmpty()) {
                for (String id : list.split("_")) {
                    try {
                        int v = Integer.parseInt(id.trim());
                        if (Api.byId(servedAirlines(r.state), v) != null && !Api.has(ids, v)) ids.add(v);
                    } catch (NumberFormatException e) {
                        throw Api.error(400, "RequestParameter.InvalidValue", "favairlineids: " + list);
                    }
                }
            }
            r.user.add("FavoriteAirlineIds", ids);
            return Api.obj("Success", true);
        });
        // JobDetails, read by Gson with the field names: id, code, images [{name, value}], name, supervisorJobId.
        api.get("/CompanyService/companyjobs/active/{token}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("company", "jobs")) {
                JsonObject j = e.getAsJsonObject();
                if (!j.get("Active").getAsBoolean()) continue;
                JsonArray images = new JsonArray();
                j.getAsJsonObject("Icons").entrySet().forEach(i -> images.add(Api.obj("name", i.getKey(), "value", i.getValue())));
                out.add(Api.obj("id", j.get("Id"), "code", j.get("Code"), "images", images, "name", j.get("Name"),
                        "supervisorJobId", j.get("SupervisorJobId")));
            }
            return out;
        });
        // UserCompany: Id, Name, ShortName, IsActive, LogoUri (CompanyLogo for Gson).
        api.get("/CompanyService/servicingcompanies/{token}", r -> {
            int airline = r.qi("airline", -1), airport = r.qi("airport", -1);
            JsonArray out = new JsonArray();
            for (JsonElement e : r.state.list("company", "companies")) {
                JsonObject c = e.getAsJsonObject();
                if (Api.has(c.getAsJsonArray("AirlineIds"), airline) && Api.has(c.getAsJsonArray("AirportIds"), airport)) {
                    out.add(Api.obj("Id", c.get("Id"), "Name", c.get("Name"), "ShortName", c.get("ShortName"),
                            "IsActive", c.get("IsActive"), "LogoUri", c.get("Logo"), "CompanyLogo", c.get("Logo")));
                }
            }
            return out;
        });
    }

    private static JsonArray servedAirlines(State s) {
        return Api.filter(s.list("reference", "airlines"), a -> Api.has(s.company().getAsJsonArray("AirlineIds"), a.get("Id").getAsInt()));
    }
}
