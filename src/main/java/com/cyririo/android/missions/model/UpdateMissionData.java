/*
 * Parses one mission update from a JSON payload into plain fields. It takes a mission id, a
 * status, a start date and two optional lists, member updates and pause events. The numeric status
 * code is mapped once to a MissionStatus string constant. Each list element is handed to its own
 * model constructor for parsing. Everything happens in the constructor; the setters only overwrite
 * parsed values.
 */
package com.cyririo.android.missions.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMissionData {

    private static final String START_DATE_FIELD = "StartDate";
    private static final String PAUSES_FIELD = "PausesHistory";
    private static final String STATUS_FIELD = "Status";
    private static final String MEMBERS_FIELD = "Members";
    private static final String MISSION_ID_FIELD = "TeamMissionId";

    public UpdateMissionData(JSONObject json) throws JSONException {
        // TeamMissionId is the only required key; getInt throws JSONException when it is missing,
        // abandoning the whole parse.
        this.missionId = json.getInt(MISSION_ID_FIELD);
        // optInt returns 0 when Status is missing or non-numeric, so such a payload falls through
        // to the default branch and reads as RESUMED.
        int statusCode = json.optInt(STATUS_FIELD);
        // 4 = started, 5 = paused, any other code is treated as resumed
        switch (statusCode) {
            case 4:
                this.status = MissionStatus.STARTED;
                break;
            case 5:
                this.status = MissionStatus.PAUSED;
                break;
            default:
                this.status = MissionStatus.RESUMED;
                break;
        }
        // StartDate is optional; optString returns a default string instead of throwing, so
        // startDate is never null after parsing.
        this.startDate = json.optString(START_DATE_FIELD);
        // optional update for team members
        JSONArray arr = json.optJSONArray(MEMBERS_FIELD);
        // When Members is absent or not an array, updatedTeamMembers stays null rather than empty,
        // so callers must null-check before iterating.
        if (arr != null) {
            updatedTeamMembers = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                // getJSONObject throws if an element is not an object, failing the whole update.
                updatedTeamMembers.add(new MissionTeamMemberUpdate(arr.getJSONObject(i)));
            }
        }
        // optional update for pause events
        JSONArray pauses = json.optJSONArray(PAUSES_FIELD);
        // The same rule applies here: with no PausesHistory array, pauseEvents remains null.
        if (pauses != null) {
            pauseEvents = new ArrayList<>(pauses.length());
            for (int i = 0; i < pauses.length(); i++) {
                pauseEvents.add(new PauseEvent(pauses.getJSONObject(i)));
            }
        }
    }

    private int missionId;
    /**
     * Holds a MissionStatus string constant chosen in the constructor, not the raw numeric code.
     */
    private String status;
    private String startDate;
    private ArrayList<MissionTeamMemberUpdate> updatedTeamMembers;
    private ArrayList<PauseEvent> pauseEvents;

    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public ArrayList<MissionTeamMemberUpdate> getUpdatedTeamMembers() {
        return updatedTeamMembers;
    }

    public void setUpdatedTeamMembers(ArrayList<MissionTeamMemberUpdate> updatedTeamMembers) {
        this.updatedTeamMembers = updatedTeamMembers;
    }

    public ArrayList<PauseEvent> getPauseEvents() {
        return pauseEvents;
    }

    public void setPauseEvents(ArrayList<PauseEvent> pauseEvents) {
        this.pauseEvents = pauseEvents;
    }
}
