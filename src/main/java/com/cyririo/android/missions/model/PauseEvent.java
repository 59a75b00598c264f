/*
 * Records one pause or resume of a mission: its date string, a numeric status and a sync id. Gson
 * names and the JSON constructor use the keys OccurredDate, Status and SyncId. toJson writes the
 * status through the getMissionStatus mapping, and diff compares two events by their parsed dates.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.util.JsonDateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PauseEvent {
    @SerializedName("OccurredDate")
    public String date;
    @SerializedName("Status")
    public int missionStatus;
    @SerializedName("SyncId")
    public String syncId;

    public PauseEvent(String jsonDate, int missionStatus, String syncId) {
        this.date = jsonDate;
        this.missionStatus = missionStatus;
        this.syncId = syncId;
    }

    public PauseEvent(JSONObject json) throws JSONException {
        date = json.getString("OccurredDate");
        missionStatus = json.getInt("Status");
        // A missing SyncId becomes an empty string.
        syncId = json.optString("SyncId");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("OccurredDate", date);
        // Any status other than the Paused value is written as the Resumed value, so an
        // unrecognised number is sent as Resumed.
        if (getMissionStatus().equalsIgnoreCase(MissionStatus.PAUSED))
            json.putOpt("Status", Mission.Status.Paused.getValue());
        else if (getMissionStatus().equalsIgnoreCase(MissionStatus.RESUMED))
            json.putOpt("Status", Mission.Status.Resumed.getValue());
        json.putOpt("SyncId", syncId);
        return json;
    }

    /**
     * Returns a negative value if the given event happened after this one.
     */
    public long diff(PauseEvent event) {
        Date thiz = JsonDateHelper.parseDate(this.date);
        Date that = JsonDateHelper.parseDate(event.date);
        return thiz.getTime() - that.getTime();
    }

    /**
     * @return "Paused" or "Resumed"
     */
    public String getMissionStatus() {
        // Any value other than Mission.Status.Paused counts as resumed.
        if (missionStatus == Mission.Status.Paused.getValue()) return MissionStatus.PAUSED;
        else return MissionStatus.RESUMED;
    }

    public void setMissionStatus(int missionStatus) {
        this.missionStatus = missionStatus;
    }

    @Override
    public String toString() {
        // Prints the raw status number, not the Paused or Resumed text.
        return missionStatus + " at " + date + " (" + JsonDateHelper.parseDate(date) + ")";
    }
}
