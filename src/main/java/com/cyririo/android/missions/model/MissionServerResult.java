/*
 * Wraps a server response whose "Dto" object holds one mission. The ServiceResult superclass
 * parses the common part of the response, and then the mission is built from "Dto". A missing
 * "Dto" makes the constructor throw JSONException.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.server.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionServerResult extends ServiceResult {
    @SerializedName("Dto")
    private Mission mission;
    private static final String JSON_FIELD_DTO = "Dto";

    public MissionServerResult(JSONObject object) throws JSONException {
        super(object);
        mission = new Mission(object.getJSONObject(JSON_FIELD_DTO));
    }

    public Mission getMission() {
        return mission;
    }

    @Override
    public String toString() {
        // Prints 0 as the id when no mission is held.
        return "MissionServerResult{" +
                "id=" + ((mission != null) ? mission.getId() : 0) +
                '}';
    }
}
