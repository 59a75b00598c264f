package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;

/**
 * Stands in for what a new audit is picked from, in the main API's ConfigurationService (the
 * airport's shared locations, an airline's airplane models and tail numbers) and MissionService
 * (the flights at the airport, the next departure of a tail, a flight's default mission): data
 * from seed/audits.json. A seeded flight's times are minutes from now (ArrivalMinutes,
 * DepartureMinutes).
 */
final class AuditFlights implements Api.Area {

    @Override
    public void register(Api api) {
        // SharedAirportLocation: {airportLocation, isHomeBase, sharedByProjectIds}; the locations of
        // airport "locationid" (else of the company's airports), only auto-shared ones when asked.
        api.get("/ConfigurationService/shareairportlocations/{token}", r -> {
            int airport = r.qi("locationid", -1);
            boolean autoShareOnly = "true".equalsIgnoreCase(r.q("isautoshare"));
            JsonArray out = new JsonArray();
            for (JsonElement e : AuditService.list(r.state, "airportLocations")) {
                JsonObject l = e.getAsJsonObject();
                int at = l.get("AirportId").getAsInt();
                if ((airport > 0 ? at == airport : Api.has(r.state.company().getAsJsonArray("AirportIds"), at))
                        && (!autoShareOnly || l.get("AutoShare").getAsBoolean())) {
                    out.add(Api.obj("airportLocation", l, "isHomeBase", at == r.user.get("AirportId").getAsInt(),
                            "sharedByProjectIds", r.state.company().get("AirlineIds")));
                }
            }
            return out;
        });
        api.get("/ConfigurationService/airline/airplanemodels/v2/{token}", r -> Api.filter(AuditService.list(r.state, "airplaneModels"),
                m -> Api.has(m.getAsJsonArray("AirlineIds"), r.qi("airlineid", -1))));
        // SimpleAirplaneTailNumber: Id, Code, AirplaneId, ModelCode, ModelId, AirlineId, RegistrationCode.
        api.get("/ConfigurationService/airline/airplaneTailNumbers/v2/{token}", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : AuditService.list(r.state, "tails")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("AirlineId").getAsInt() == r.qi("airlineid", -1) && t.get("ModelId").getAsInt() == r.qi("airplanemodel", -1)) {
                    out.add(Api.obj("Id", t.get("Id"), "Code", t.get("Code"), "AirplaneId", t.get("AirplaneId"),
                            "ModelCode", AuditService.model(r.state, t.get("ModelId").getAsInt()).get("Code"), "ModelId", t.get("ModelId"),
                            "AirlineId", t.get("AirlineId"), "RegistrationCode", t.get("Code")));
                }
            }
            return out;
        });
        // FlightWithDepartureRequest: the flights of the airlines at the airport (of the models, when
        // given) that arrive or depart in the windows around now (minutes).
        api.post("/MissionService/flights/withdeparture/v3/{token}", r -> {
            JsonObject body = r.jsonObject();
            long now = Instant.now().getEpochSecond() / 60;
            JsonArray out = new JsonArray();
            for (JsonElement e : AuditService.list(r.state, "flights")) {
                JsonObject f = e.getAsJsonObject();
                JsonObject tail = Api.byId(AuditService.list(r.state, "tails"), f.get("TailId").getAsInt());
                JsonElement models = body.get("airplaneModelIds");
                long arrival = f.get("ArrivalMinutes").getAsLong(), departure = f.get("DepartureMinutes").getAsLong();
                if (f.get("AirportId").getAsInt() == body.get("airportId").getAsInt()
                        && Api.has(body.getAsJsonArray("airlineIds"), f.get("AirlineId").getAsInt())
                        && (models == null || models.isJsonNull() || Api.has(models.getAsJsonArray(), tail.get("ModelId").getAsInt()))
                        && (within(arrival, body.get("offsetArrivalBefore").getAsInt(), body.get("offsetArrivalInterval").getAsInt())
                        || within(departure, body.get("offsetDepartureBefore").getAsInt(), body.get("offsetDepartureInterval").getAsInt()))) {
                    out.add(flightAtAirport(r.state, f));
                }
            }
            return out;
        });
        // The next departure of the tail from the airport; no content when it has none.
        api.get("/MissionService/flight/withdeparture/{token}", r -> {
            JsonObject next = null;
            for (JsonElement e : AuditService.list(r.state, "flights")) {
                JsonObject f = e.getAsJsonObject();
                JsonObject tail = Api.byId(AuditService.list(r.state, "tails"), f.get("TailId").getAsInt());
                if (f.get("AirportId").getAsInt() == r.qi("airportId", -1) && f.get("AirlineId").getAsInt() == r.qi("airlineId", -1)
                        && tail.get("Code").getAsString().equalsIgnoreCase(String.valueOf(r.q("tailCode")))
                        && f.get("DepartureMinutes").getAsInt() >= 0
                        && (next == null || f.get("DepartureMinutes").getAsInt() < next.get("DepartureMinutes").getAsInt())) {
                    next = f;
                }
            }
            return next == null ? AuditService.noContent() : flightAtAirport(r.state, next);
        });
        // FlightMissionInfo: the flight's default mission type.
        api.get("/MissionService/flight/defaultmissions/{token}", r -> {
            JsonObject f = Api.byId(AuditService.list(r.state, "flights"), r.qi("flightid", -1));
            if (f == null) throw Api.error(400, "RequestParameter.InvalidValue", "No flight " + r.q("flightid"));
            return Api.obj("DefaultMissionType", AuditService.missionType(r.state, f.get("MissionTypeId").getAsInt()),
                    "LastMissionType", null, "DefaultMissionVariant", null, "LastMissionVariant", null);
        });
    }

    private static boolean within(long minutesFromNow, int before, int after) {
        return minutesFromNow >= -before && minutesFromNow <= after;
    }

    /** FlightAtAirport (field names as they are). */
    private static JsonObject flightAtAirport(State s, JsonObject f) {
        JsonObject tail = Api.byId(AuditService.list(s, "tails"), f.get("TailId").getAsInt());
        JsonObject to = AuditService.airport(s, f.get("ToAirportId").getAsInt());
        return Api.obj("flightId", f.get("Id"), "arivalFlightNumber", f.get("ArrivalNumber"),
                "arivalDate", AuditService.date(Duration.ofMinutes(f.get("ArrivalMinutes").getAsLong())),
                "arivalAirport", AuditService.airport(s, f.get("FromAirportId").getAsInt()),
                "flightNumber", f.get("DepartureNumber"), "departureDate", AuditService.date(Duration.ofMinutes(f.get("DepartureMinutes").getAsLong())),
                "departureAirport", to, "departureAirportCode", to.get("Code"), "tail", AuditService.tailJson(s, tail),
                "location", Api.byId(AuditService.list(s, "airportLocations"), f.get("LocationId").getAsInt()),
                "plannedMissionType", AuditService.missionType(s, f.get("MissionTypeId").getAsInt()));
    }

    /** A flight as the app's Flight reads it (a team mission's Flight, an audit report's). */
    static JsonObject flightJson(State s, JsonObject f) {
        JsonObject tail = Api.byId(AuditService.list(s, "tails"), f.get("TailId").getAsInt());
        return Api.obj("Id", f.get("Id"), "CreatedDate", AuditService.date(Duration.ofDays(-1)), "SasStatus", 8,
                "ArrivingSegNumber", f.get("ArrivalNumber"), "DepartingSegNumber", f.get("DepartureNumber"),
                "ArrivalDate", AuditService.date(Duration.ofMinutes(f.get("ArrivalMinutes").getAsLong())),
                "DepartureDate", AuditService.date(Duration.ofMinutes(f.get("DepartureMinutes").getAsLong())),
                "ArrivingSegAirport", AuditService.airport(s, f.get("FromAirportId").getAsInt()),
                "DepartingSegAirport", AuditService.airport(s, f.get("ToAirportId").getAsInt()),
                "AirplaneModel", AuditService.model(s, tail.get("ModelId").getAsInt()),
                "AirplaneTailNumber", AuditService.tailJson(s, tail), "Airline", AuditService.airline(s, f.get("AirlineId").getAsInt()));
    }
}
