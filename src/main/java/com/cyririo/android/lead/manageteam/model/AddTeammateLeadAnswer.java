/*
 * Turns an answer notification for a team-member request into fields and display text. The
 * constructor reads the outer JSON object for the message and sender, and a nested metadata object
 * for the requested agent, the target lead and the status. A missing required key throws
 * JSONException, so a built instance has all its name fields set. The two message methods then put
 * those names into string resources taken from the given Context.
 */
package com.cyririo.android.lead.manageteam.model;

import android.content.Context;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.notification.NotificationConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTeammateLeadAnswer {

    private int affectedUserId;

    private AddTeammateServerResult.ResponseNotification response;

    private String message;

    private UserContact lead;
    /**
     * Final and set only in the constructor, from the metadata's target lead names; only the
     * timeout message uses it, while the other messages name the sender lead.
     */
    private final String targetLeadName;

    private String userName;
    /**
     * Placeholders replaced in resource templates; LEAD_NAME receives the sender's name in the
     * unknown-response text but the target lead's name in the timeout text.
     */
    public static final String USER_NAME = "{user_name}";
    public static final String LEAD_NAME = "{lead_name}";

    public AddTeammateLeadAnswer(JSONObject jsonObject) throws JSONException {
        final JSONObject mainObj = jsonObject.getJSONObject(NotificationConstants.METADATA);
        affectedUserId = mainObj.getInt(NotificationConstants.REQUESTED_AGENT_ID);
        // The status integer indexes the enum in declaration order, so 0 gives None, 1 Accept, 2
        // Reject and 3 Timeout; a value outside 0 to 3 throws ArrayIndexOutOfBoundsException, not
        // JSONException.
        response = AddTeammateServerResult.ResponseNotification.values()[mainObj.getInt(NotificationConstants.STATUS)];
        // optString gives an empty string when the key is absent, so the message may be missing
        // without failing the parse.
        message = jsonObject.optString(NotificationConstants.MESSAGE);
        // Sender id and names are read from the outer object, not from metadata.
        lead = new UserContact(jsonObject.getInt(NotificationConstants.SENDER_ID), jsonObject.getString(NotificationConstants.SENDER_FIRST_NAME),
                jsonObject.getString(NotificationConstants.SENDER_LAST_NAME));
        // First and last names are joined by one space, e.g. Ana and Lee give Ana Lee.
        targetLeadName = mainObj.getString(NotificationConstants.TARGET_LEAD_FIRST_NAME)+" "+mainObj.getString(NotificationConstants.TARGET_LEAD_LAST_NAME);
        userName = mainObj.getString(NotificationConstants.REQUEST_AGENT_FIRST_NAME)+" "+mainObj.getString(NotificationConstants.REQUEST_AGENT_LAST_NAME);

    }

    public String getParsedMessageString(Context context){
        // Accept, Reject and Timeout share one template, filled with the requested agent's name
        // and a status text; None and any other value give the unknown-response text naming the
        // sender.
        switch (response){
            case Accept:
                return context.getString(R.string.notification_request_team_member_response)
                        .replace("{requested_agent_user_name}", userName)
                        .replace("{op_status}", context.getString(R.string.request_team_member_response_accepted));
            case Reject:
                return context.getString(R.string.notification_request_team_member_response)
                        .replace("{requested_agent_user_name}", userName)
                        .replace("{op_status}", context.getString(R.string.request_team_member_response_rejected));
            case Timeout:
                return context.getString(R.string.notification_request_team_member_response)
                        .replace("{requested_agent_user_name}", userName)
                        .replace("{op_status}", context.getString(R.string.request_team_member_response_accepted));
            case None:
                return context.getString(R.string.add_teammate_response_unknown)
                        .replace(LEAD_NAME, lead.getFullName());
            default:
                return context.getString(R.string.add_teammate_response_unknown)
                        .replace(LEAD_NAME, lead.getFullName());
        }

    }

    public String getTimeoutAutoAcceptParsedMessage(Context context){
        return context.getString(R.string.add_teammate_request_timeout)
                .replace(USER_NAME, userName)
                .replace(LEAD_NAME, targetLeadName);
    }

    public int getAffectedUserId() {
        return affectedUserId;
    }

    public void setAffectedUserId(int affectedUserId) {
        this.affectedUserId = affectedUserId;
    }

    public AddTeammateServerResult.ResponseNotification getResponse() {
        return response;
    }

    public void setResponse(AddTeammateServerResult.ResponseNotification response) {
        this.response = response;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UserContact getLead() {
        return lead;
    }

    public void setLead(UserContact lead) {
        this.lead = lead;
    }

    public String getUserName() {
        return userName;
    }
}
