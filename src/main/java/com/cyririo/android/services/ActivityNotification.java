/*
 * Wraps one activity notification as a JSONObject and mirrors its type and reviewed flag in
 * fields. The JSON constructor normalises a metadata value sent as a string into an object, maps
 * the numeric type to ActivityType, and reads the reviewed flag. The accessors then read job id,
 * sender id and team group from the stored JSON, logging parse failures and returning defaults.
 * setReviewed updates the field and the JSON together, and the two static factories build local
 * notifications by passing hand-made JSON through the same constructor.
 */
package com.cyririo.android.services;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNotification {

    private static final String TAG = ActivityNotification.class.getName();
    private boolean reviewed;
    public ActivityType type;
    public JSONObject jsonData;

    /**
     * Leaves jsonData and type null, so setReviewed and shouldNotifyCurrentTeam need a JSON-built
     * instance.
     */
    public ActivityNotification() {
        reviewed = false;
    }

    /**
     * Mutates the passed object in place and keeps it as jsonData. A missing type key throws
     * JSONException, while an unknown type value becomes None.
     */
    public ActivityNotification(JSONObject dataItem) throws JSONException {
        // metadata may arrive as a JSON string; parse it into an object
        if (!dataItem.isNull(NotificationConstants.METADATA)) {
            try {
                String metadata = dataItem.getString(NotificationConstants.METADATA);
                if (metadata != null) {
                    metadata = metadata.trim();
                    // Only brace-wrapped text is replaced: "  {\"a\":1} " is trimmed and stored as
                    // an object, but "[1]" or plain text stays a string.
                    if (metadata.startsWith("{") && metadata.endsWith("}")) {
                        dataItem.put(NotificationConstants.METADATA, new JSONObject(metadata));
                    }
                }
            }
            catch (JSONException e) {
                // just logging for info
                CyririoErrorHelper.logException("Couldn't parse notification ", e);
            }
        }
        ActivityType type = ActivityType.valueOf(dataItem.getInt(NotificationConstants.TYPE));
        this.jsonData = dataItem;
        this.type = type;
        // Defaults to false when the key is absent.
        this.reviewed = dataItem.optBoolean(NotificationConstants.REVIEWED);
    }

    public boolean isReviewed() {
        return reviewed;
    }

    /**
     * Writes to the JSON too, so a later toString or serialisation of jsonData carries the new
     * flag.
     */
    public void setReviewed(boolean reviewed) throws JSONException {
        this.reviewed = reviewed;
        jsonData.put(NotificationConstants.REVIEWED, reviewed);
    }

    /**
     * Reads the job id from metadata, trying JOB_ID first and then METADATA_JOB_ID when the first
     * gives 0. If metadata is still a string, getJSONObject throws, the error is logged and 0 is
     * returned.
     */
    public int getJobIdFromMetadata() {
        if (jsonData != null && jsonData.has(NotificationConstants.METADATA)) {
            try {
                JSONObject metadata = jsonData.getJSONObject(NotificationConstants.METADATA);
                int jobId = metadata.optInt(NotificationConstants.JOB_ID);
                if (jobId == 0) {
                    jobId = metadata.optInt(NotificationConstants.METADATA_JOB_ID);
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
     * Returns 0 when the sender id is missing or not an int, after logging the error.
     */
    public int getSenderId() {
        if (jsonData != null) {
            try {
                return jsonData.getInt(NotificationConstants.SENDER_ID);
            }
            catch (JSONException e) {
                CyririoErrorHelper.logException(e);
            }
        }
        return 0;
    }

    /**
     * Returns false only when metadata carries a group id that differs from the stored one.
     * Missing metadata throws, gets logged and falls through to true, so the notification still
     * goes out.
     */
    public boolean shouldNotifyCurrentTeam(Context context) {
        // check if activity contains 'AssignedTeamJobGroupId' - if yes, we need to check it against members current team
        try {
            if (jsonData.getJSONObject(NotificationConstants.METADATA).has(NotificationConstants.ASSIGNED_TEAM_JOB_GROUP_ID)) {
                int assignedTeamJobGroupId = jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.ASSIGNED_TEAM_JOB_GROUP_ID);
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
     * Sets the sender to the current user's id, records the creation date, and puts the silent
     * flag and the expired token into a metadata object.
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
     * Has no metadata key, so the constructor's metadata step is skipped and getJobIdFromMetadata
     * returns 0.
     */
    public static ActivityNotification createReloadMissionNotification() throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put(NotificationConstants.TYPE, ActivityType.ReloadMission.getValue());
        jsonData.put(NotificationConstants.DATE_CREATED, JsonDateHelper.parseDate(new Date()));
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
