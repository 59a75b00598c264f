/*
 * Holds the server's reply to an add-teammate request and turns it into text for the user. Gson
 * fills instances through the @SerializedName fields, and the JSON constructor reads the success
 * flag, the codes and an optional SourceLead and takes the agent from the caller. getParsedString
 * picks lead names from metadata, sourceLead or lead. It translates the continuation or error code
 * through ServerErrorCodes and fills the matching string resource. Of the string constants, only
 * LEAD_NAME is used here.
 */
package com.cyririo.android.lead.manageteam.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.server.ServerErrorCodes;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTeammateServerResult {

    public static final String JOB_ID = "jobId";
    public static final String EXTRA_ACCEPT = "extraAccept";
    public static final String EXTRA_TEAM_ID = "extraTeamId" ;
    public static final String EXTRA_AGENT = "extraAgent";
    public static final String EXTRA_AFFECTED_USER_ID = "extraAffectedUserId";
    public static final String LEAD_NAME = "{lead_name}";

    @SerializedName("Message")
    public String message;

    @SerializedName("Success")
    private boolean success;

    @SerializedName("ContinuationCode")
    private String continuationCode;

    @SerializedName("Description")
    private String description;

    /**
     * Only Gson fills this field; the JSON constructor stores the SourceLead object in lead
     * instead.
     */
    @SerializedName("SourceLead")
    private UserContact sourceLead;

    /**
     * Holds JSON text that getParsedString parses again into ErrorResponseMetadata.
     */
    @SerializedName("Metadata")
    private String metadata;

    private UserContact lead;

    /**
     * Supplies {agent_first_name}; getParsedString dereferences it on the
     * TeamMemberRequestExecuted path, so it must be set before that call.
     */
    private UserContact agent;

    @SerializedName("ErrorCode")
    private String errorCode;

    private String leadName;

    public enum ResponseNotification
    {
        None, Accept, Reject, Timeout
    }

    /**
     * Leaves errorCode, metadata, lead and agent null; the empty continuation code makes
     * getContinuationCodeTranslated fall back to errorCode.
     */
    public AddTeammateServerResult(){
        this.success = false;
        this.continuationCode = "";
        this.description = "";
        this.message="";
    }

    public AddTeammateServerResult(boolean success, String continuationCode, String description, String message) {
        this.success = success;
        this.continuationCode = continuationCode;
        this.description = description;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getContinuationCode() {
        return continuationCode;
    }

    public ServerErrorCodes.ServerError getContinuationCodeTranslated(){
        // A non-empty continuation code wins; a null or empty one passes errorCode instead, e.g. a
        // continuation code of "" with an error code set parses the error code.
        return ServerErrorCodes.parseError((continuationCode != null && !continuationCode.isEmpty())?
                continuationCode : errorCode);
    }

    public void setContinuationCode(String continuationCode) {
        this.continuationCode = continuationCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLeadName() {
        return leadName;
    }

    public void setLeadName(String leadName) {
        this.leadName = leadName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public AddTeammateServerResult(final UserContact agent, JSONObject sourceObject) {
        // The opt calls do not throw: missing keys give false or empty strings, so only SourceLead
        // parsing can fail.
        this.success = sourceObject.optBoolean("Success");
        this.continuationCode = sourceObject.optString("ContinuationCode");
        this.description = sourceObject.optString("Description");

        try {
            final JSONObject sourceLead = sourceObject.optJSONObject("SourceLead");
            if (sourceLead != null) {
                lead = new UserContact(sourceLead);
                leadName = lead.getFullName();
            }
        } catch (JSONException e) {
            // If UserContact cannot parse the object, lead stays null and leadName gets a fixed
            // fallback name, so the constructor itself never throws JSONException.
            CyririoErrorHelper.logException(e);
            leadName = "John Doe";
        }

        this.agent = agent;
    }

    public CharSequence getParsedString(final Context context){
        String str = "";

        String sourceLeadFullName = "";
        String firstName = "";

        // metadata holds a JSON string and takes precedence over sourceLead. With neither, names
        // come from lead, and stay empty without it.
        if (metadata != null){
            // Calling toString on a String returns the same text; a name absent from the metadata
            // stays null and is concatenated as the word null.
            ErrorResponseMetadata errorResponseMetadata = new Gson().fromJson(metadata.toString(), ErrorResponseMetadata.class);
            sourceLeadFullName = errorResponseMetadata.getSourceLeadFirstName() + " " + errorResponseMetadata.getSourceLeadLastName();
            firstName = errorResponseMetadata.getSourceLeadFirstName();
        }else {

            final UserContact namedLead = (sourceLead != null) ? sourceLead : lead;
            if (namedLead != null){
                sourceLeadFullName = namedLead.getFullName();
                firstName = namedLead.getFirstName();
            }

        }

        // AgentInOtherMission, LeadInOtherMission and InvalidOperation show the server's message
        // unchanged. TeamMemberRequestExecuted, TeamMemberInRunningMission and
        // TeamMemberInOtherTeam put the chosen full name into LEAD_NAME. Pending and unavailable
        // use fixed texts, and Unknown and unlisted codes give the generic error.
        switch (getContinuationCodeTranslated()) {
            case TeamMemberRequestExecuted:
                str = context.getString(R.string.add_teammate_request_await_response).replace(LEAD_NAME, sourceLeadFullName);
                // The lead's first name wins over firstName even when metadata supplied the names;
                // firstName is used only when lead is null.
                str = str.replace("{lead_first_name}", (lead != null)?lead.getFirstName():firstName)
                        .replace("{agent_first_name}", agent.getFirstName());
                return str;
            case TeamMemberRequestPending:
                return context.getString(R.string.add_teammate_already_requested);
            case TeamMemberInRunningMission:
                return context.getString(R.string.add_teammate_running_mission).replace(LEAD_NAME, sourceLeadFullName);
            case AgentInOtherMission:
            case LeadInOtherMission:
                return message;
            case TeamMemberInOtherTeam:
                return context.getString(R.string.add_teammate_lead).replace(LEAD_NAME, sourceLeadFullName);
            case TeamMemberUnavailable:
                return context.getString(R.string.add_teammate_unavailable);
            case Unknown:
                return context.getString(R.string.add_teammate_unknown_error);
            case InvalidOperation: {
                return message;
            }
            default:
                return context.getString(R.string.add_teammate_unknown_error);
        }
    }

    public void setAgent(UserContact agent) {
        this.agent = agent;
    }

    @Override
    public String toString() {
        return "AddTeammateServerResult{" +
                "success=" + success +
                ", continuationCode='" + continuationCode + '\'' +
                ", description='" + description + '\'' +
                ", leadName='" + leadName + '\'' +
                ", lead=" + lead +
                ", metadata=" + metadata +
                ", agent=" + agent +
                ", errorCode " + errorCode +
                ", message='" + message + '\'' +
                '}';
    }

}
