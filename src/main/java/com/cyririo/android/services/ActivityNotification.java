package com.cyririo.android.services;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the raw notification JSON; type and reviewed are copied out of it, and setReviewed writes
 * back into it.
 */
public class ActivityNotification {

    private static final String TAG = ActivityNotification.class.getName();
    private boolean reviewed;
    public ActivityType type;
    public JSONObject jsonData;

    /**
     * Leaves type and jsonData null.
     */
    public ActivityNotification() {
        reviewed = false;
    }

    /**
     * Modifies the passed dataItem in place: string metadata holding an object is replaced by that
     * object.
     */
    public ActivityNotification(JSONObject dataItem) throws JSONException {
        // metadata may arrive as a JSON string; parse it into an object
        if (!dataItem.isNull("metadata")) {
            try {
                // getString also returns a nested object as its text, which is then parsed again;
                // array text stays a string.
                String metadata = dataItem.getString("metadata");
                if (metadata != null) {
                    metadata = metadata.trim();
                    if (metadata.startsWith("{") && metadata.endsWith("}")) {
                        dataItem.put("metadata", new JSONObject(metadata));
                    }
                }
            }
            catch (JSONException e) {
                // just logging for info
                CyririoErrorHelper.logException("Couldn't parse notification ", e);
            }
        }
        // Throws JSONException if "type" is missing; an unknown code becomes None.
        ActivityType type = ActivityType.valueOf(dataItem.getInt("type"));
        this.jsonData = dataItem;
        this.type = type;
        // False when "reviewed" is absent.
        this.reviewed = dataItem.optBoolean("reviewed");
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) throws JSONException {
        this.reviewed = reviewed;
        // Keeps the JSON in step so anything that serialises jsonData carries the flag.
        jsonData.put("reviewed", reviewed);
    }

    /**
     * Tries "jobId", then "JobId", because either casing may arrive. Returns 0 when neither is
     * present or metadata is not an object; a real jobId of 0 also falls through to the second
     * key.
     */
    public int getJobIdFromMetadata() {
        if (jsonData != null && jsonData.has("metadata")) {
            try {
                JSONObject metadata = jsonData.getJSONObject("metadata");
                int jobId = metadata.optInt("jobId");
                if (jobId == 0) {
                    jobId = metadata.optInt("JobId");
                }
                return jobId;
            }
            catch (JSONException e) {
                CyririoErrorHelper.logException(e);
            }
        }
        return 0;
    }

    /**
     * 0, logged, when senderId is absent or not a number.
     */
    public int getSenderId() {
        if (jsonData != null) {
            try {
                return jsonData.getInt("senderId");
            }
            catch (JSONException e) {
                CyririoErrorHelper.logException(e);
            }
        }
        return 0;
    }

    /**
     * True unless metadata names an AssignedTeamJobGroupId that differs from the stored team id.
     * Missing or non-object metadata also yields true.
     */
    public boolean shouldNotifyCurrentTeam(Context context) {
        // check if activity contains 'AssignedTeamJobGroupId' - if yes, we need to check it against members current team
        try {
            if (jsonData.getJSONObject("metadata").has("AssignedTeamJobGroupId")) {
                int assignedTeamJobGroupId = jsonData.getJSONObject("metadata").getInt("AssignedTeamJobGroupId");
                int myTeamJobGroupId = PreferencesHelper.getTeamJobGroupId(context);
                return assignedTeamJobGroupId == myTeamJobGroupId;
            }
        }
        catch (JSONException e) {
            CyririoErrorHelper.logException(e);
        }
        return true;
    }


    /**
     * Goes through the JSON constructor so type and reviewed are derived the same way as for
     * server notifications.
     */
    public static ActivityNotification createSessionExpiredNotification(String sessionId, String message, boolean isSilent) throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("type", ActivityType.SessionExpired.getValue());
        jsonData.put("senderId", UserContact.getCurrent(CyriRioApplication.getInstance().getApplicationContext()).getUserId());
        jsonData.put("dateCreated", JsonDateHelper.parseDate(new Date()));
        JSONObject metadata = new JSONObject();
        metadata.put("isSilent", isSilent);
        metadata.put("ExpiredToken", sessionId);
        jsonData.put("metadata", metadata);
        jsonData.put("message", message);
        return new ActivityNotification(jsonData);
    }

    /**
     * Has no senderId or metadata, so getSenderId returns 0 and getJobIdFromMetadata returns 0.
     */
    public static ActivityNotification createReloadMissionNotification() throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("type", ActivityType.ReloadMission.getValue());
        jsonData.put("dateCreated", JsonDateHelper.parseDate(new Date()));
        return new ActivityNotification(jsonData);
    }

    @Override
    public String toString() {
        return "ActivityNotification{" +
                "type=" + type +
                ", jsonData=" + jsonData +
                ", reviewed=" + reviewed +
                '}';
    }
}
