/*
 * Describes one user's place in a team: position, sub-position, team and team job group ids, lead
 * flag, team size and whether the group has another lead. It is built from a per-user JSON object
 * through fromJSONObject, from a team job group JSON listing its members through
 * fromTeamJobGroupJSONObject, or from a Parcel. writeToParcel and readFromParcel must keep the
 * same field order. CREATOR exposes the Parcel and JSON constructors to callers that work with
 * ServiceObject.
 */
package com.cyririo.android.lead.manageteam.model;

import android.os.Parcel;

import com.cyririo.android.server.ServiceObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeamData implements ServiceObject {

    private static final String JSON_ATTR_USER_ID = "UserId";
    private static final String JSON_ATTR_CURRENT_POSITION_ID = "CurrentPositionId";
    private static final String JSON_ATTR_CURRENT_POSITION_NAME = "CurrentPositionName";
    public static final String JSON_ATTR_IS_LEAD = "IsLead";
    private static final String JSON_ATTR_TEAM_ID = "TeamId";
    private static final String JSON_ATTR_TEAM_JOB_GROUP_ID = "TeamJobGroupId";
    private static final String JSON_ATTR_SUBPOSITION = "SubPosition";
    public static final String TEAM_SIZE_JSON = "TeamSize";
    public static final String CURRENT_TEAM_JOB_GROUP_HAS_LEAD = "TeamJobGroupHasAnotherLead";

    /**
     * Android looks up a Parcelable's factory by this public static name; createFromJSON goes
     * through the JSON constructor, so it throws on the same missing keys.
     */
    public static final Creator<MyTeamData> CREATOR = new Creator<MyTeamData>() {
        @Override
        public MyTeamData createFromParcel(Parcel source) {
            return new MyTeamData(source);
        }

        @Override
        public MyTeamData[] newArray(int size) {
            return new MyTeamData[size];
        }

        @Override
        public MyTeamData createFromJSON(JSONObject obj) throws JSONException {
            return new MyTeamData(obj);
        }

    };

    private int UserId;
    private int CurrentPositionId;
    private String CurrentPositionName;
    private int SubPosition;
    private int TeamId;
    private int TeamJobGroupId;
    private boolean isLead;
    /**
     * Stays 0 unless set from TeamSize, from the member count or by the setter.
     */
    private int teamSize=0;

    /**
     * Set from JSON, from the Parcel, or derived in fromTeamJobGroupJSONObject from the lead flag.
     */
    private boolean currentTeamJobGroupHasOtherLead;
    public int getTeamSize() {
        return teamSize;
    }

    public void setTeamSize(int teamSize) {
        this.teamSize = teamSize;
    }

    public MyTeamData(){

    }

    public MyTeamData(Parcel p) {
        readFromParcel(p);
    }

    public MyTeamData(JSONObject obj) throws JSONException {
        fromJSONObject(obj);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // The write order is UserId, CurrentPositionId, CurrentPositionName, SubPosition,
        // TeamJobGroupId, isLead, teamSize, TeamId, then the other-lead flag, not declaration
        // order. readFromParcel reads in exactly this order, so adding or moving a field in one
        // method without the other shifts every later value.
        dest.writeInt(UserId);
        dest.writeInt(CurrentPositionId);
        dest.writeString(CurrentPositionName);
        dest.writeInt(SubPosition);
        dest.writeInt(TeamJobGroupId);
        dest.writeByte((byte) (isLead ? 1 : 0));
        dest.writeInt(teamSize);
        dest.writeInt(TeamId);
        dest.writeByte((byte)(currentTeamJobGroupHasOtherLead ? 1 : 0));
    }

    private void readFromParcel(final Parcel p) {

        UserId = p.readInt();
        CurrentPositionId = p.readInt();
        CurrentPositionName = p.readString();
        SubPosition = p.readInt();
        TeamJobGroupId = p.readInt();
        // Any positive byte reads as true, matching the 1 written for true.
        isLead = p.readByte() > 0;
        teamSize = p.readInt();
        TeamId = p.readInt();
        currentTeamJobGroupHasOtherLead = p.readByte() > 0;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        return null;
    }

    @Override
    public void fromJSONObject(JSONObject obj) throws JSONException {
        // getInt and getString throw JSONException when a key is missing; the last three fields
        // use opt calls and default to false or 0.
        UserId = obj.getInt(JSON_ATTR_USER_ID);
        CurrentPositionId = obj.getInt(JSON_ATTR_CURRENT_POSITION_ID);
        CurrentPositionName = obj.getString(JSON_ATTR_CURRENT_POSITION_NAME);
        SubPosition = obj.getInt(JSON_ATTR_SUBPOSITION);
        TeamId = obj.getInt(JSON_ATTR_TEAM_ID);
        TeamJobGroupId = obj.getInt(JSON_ATTR_TEAM_JOB_GROUP_ID);
        isLead = obj.optBoolean(JSON_ATTR_IS_LEAD);
        teamSize = obj.optInt(TEAM_SIZE_JSON);
        currentTeamJobGroupHasOtherLead = obj.optBoolean(CURRENT_TEAM_JOB_GROUP_HAS_LEAD);

        // Zero ids become -1, so a TeamId of 0 from the server reads back as -1 while a real id,
        // e.g. 12, stays 12.
        if(TeamId == 0) {
            TeamId = -1;
        }
        if(TeamJobGroupId == 0) {
            TeamJobGroupId = -1;
        }
    }

    /**
     * Builds data for userId from a team job group object. It takes TeamId and the group's Id, and
     * copies the position fields from the first member whose UserId matches. If no member matches,
     * UserId stays 0 and the position fields keep their defaults. Unlike fromJSONObject, zero ids
     * are not turned into -1.
     */
    public static MyTeamData fromTeamJobGroupJSONObject(final JSONObject object, final int userId) throws JSONException{
        MyTeamData data = new MyTeamData();
        data.TeamId = object.getInt(JSON_ATTR_TEAM_ID);
        data.TeamJobGroupId = object.getInt("Id");
        JSONArray members = object.getJSONArray("Members");
        // Counts every member, e.g. 4 entries give 4, whether or not userId is among them.
        data.teamSize = members.length();

        // find data matching user id
        for(int i = 0;i < members.length(); i++) {
            JSONObject jsonMember = members.getJSONObject(i);
            int tmpId = jsonMember.getInt(JSON_ATTR_USER_ID);
            if(tmpId == userId) {
                data.UserId = tmpId;
                data.CurrentPositionId = jsonMember.getInt(JSON_ATTR_CURRENT_POSITION_ID);
                data.CurrentPositionName = jsonMember.getString(JSON_ATTR_CURRENT_POSITION_NAME);
                data.SubPosition = jsonMember.getInt(JSON_ATTR_SUBPOSITION);
                data.isLead = jsonMember.optBoolean(JSON_ATTR_IS_LEAD);


                break;
            }
        }
        // For a positive TeamId, a non-lead user is marked as having another lead in the group,
        // and so is a user with no matching member. For a TeamId of 0 or less the flag stays
        // false. E.g. TeamId 5 with isLead false sets it true.
        if(data.TeamId > 0)
        {
            if(!data.isLead){
                data.setCurrentTeamJobGroupHasOtherLead(true);
            }
        }
        return data;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(final int userId) {
        UserId = userId;
    }

    public int getCurrentPositionId() {
        return CurrentPositionId;
    }

    public void setCurrentPositionId(final int currentPositionId) {
        CurrentPositionId = currentPositionId;
    }

    public String getCurrentPositionName() {
        return CurrentPositionName;
    }

    public void setCurrentPositionName(final String currentPositionName) {
        CurrentPositionName = currentPositionName;
    }

    public int getSubPosition() {
        return SubPosition;
    }

    public void setSubPosition(final int subPosition) {
        SubPosition = subPosition;
    }

    public int getTeamId() {
        return TeamId;
    }

    public void setTeamId(final int teamId) {
        TeamId = teamId;
    }

    public int getTeamJobGroupId() {
        return TeamJobGroupId;
    }

    public void setTeamJobGroupId(final int teamJobGroupId) {
        TeamJobGroupId = teamJobGroupId;
    }

    public boolean isLead() {
        return isLead;
    }

    public void setLead(boolean lead) {
        isLead = lead;
    }

    public boolean getCurrentTeamJobGroupHasOtherLead(){
        return currentTeamJobGroupHasOtherLead;
    }
    public void setCurrentTeamJobGroupHasOtherLead(boolean val){
        this.currentTeamJobGroupHasOtherLead = val;
    }
}
