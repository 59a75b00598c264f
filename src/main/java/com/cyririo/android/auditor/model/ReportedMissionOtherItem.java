/*
 * Holds one reported item with an auditor approval state, built either from a server JSON object
 * or from a Parcel. The JSON constructor fills most fields and resolves the category's reference
 * code through the global mission service. writeToParcel and the Parcel constructor move only the
 * ten fields they list, in one shared order. The enum turns the integer approval status from JSON
 * into a named state, and the getters and setters give plain access to each field.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.service.GlobalMissionService;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportedMissionOtherItem implements Parcelable {

    public static final String EXTRA_ITEM = "extraMissionOtherItem";
    public static final String EXTRA_ID = "com.cyririo.android.auditor.model.reporteditem.id";
    public static final String EXTRA_APPROVAL_STATUS_ORDINAL = "com.cyririo.android.auditor.model.reporteditem.approvalordinal";

    /**
     * Declaration order fixes each constant's ordinal, and the JSON constructor uses the server's
     * integer as an index into values(), so 0 is NotViewed and 3 is Pending; inserting or
     * reordering constants changes how every stored value decodes.
     */
    public enum AuditorApprovalStatus {

        NotViewed, Rejected, Approved, Pending
    };

    private int id;
    private int teamMissionId;
    /**
     * Filled from the JSON key LocationId, while itemTypeId and categoryId come from ItemType and
     * Category.
     */
    private int airplaneItemId;
    private int itemTypeId;
    private int categoryId;
    private String description;
    private String picture;
    private boolean isDeleted;
    private boolean isRecovered;
    /**
     * Not read from JSON: it is set from the category lookup in the JSON constructor, or restored
     * from the parcel.
     */
    private String categoryRefCode;
    /**
     * Built from the nested ReportedMember object; the Parcel constructor sets neither this nor
     * approvalStatus, so both are null on an unparceled copy.
     */
    private TeamMember teamMember;
    private AuditorApprovalStatus approvalStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTeamMissionId() {
        return teamMissionId;
    }

    public void setTeamMissionId(int teamMissionId) {
        this.teamMissionId = teamMissionId;
    }

    public int getAirplaneItemId() {
        return airplaneItemId;
    }

    public void setAirplaneItemId(int airplaneItemId) {
        this.airplaneItemId = airplaneItemId;
    }

    public int getItemTypeId() {
        return itemTypeId;
    }

    public void setItemTypeId(int itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isRecovered() {
        return isRecovered;
    }

    public void setRecovered(boolean recovered) {
        isRecovered = recovered;
    }

    public TeamMember getTeamMember() {
        return teamMember;
    }

    public void setTeamMember(TeamMember teamMember) {
        this.teamMember = teamMember;
    }

    public ReportedMissionOtherItem.AuditorApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ReportedMissionOtherItem.AuditorApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    /**
     * Keys read with getInt or getJSONObject are required, and a missing one throws JSONException.
     * isDeleted and isRecovered are not read here and keep false. categoryRefCode is the reference
     * code of the category's mission other class, "" when that class is not loaded.
     */
    public ReportedMissionOtherItem(JSONObject jo) throws JSONException {
        id = jo.getInt("Id");
        teamMissionId = jo.getInt("TeamMissionId");
        categoryId = jo.getInt("Category");
        // categoryId must be read before this lookup, and the result depends on what the global
        // mission service holds at construction time, so the same JSON can yield a different
        // categoryRefCode.
        MissionOtherClass otherClass = GlobalMissionService.getInstance().getMissionOtherClassById(categoryId);
        categoryRefCode = otherClass != null ? otherClass.getRefCode() : "";
        airplaneItemId = jo.getInt("LocationId");
        itemTypeId = jo.getInt("ItemType");
        // optString gives an empty string rather than null when the key is absent, so description
        // and picture are never null after JSON parsing.
        description = jo.optString("Description");
        picture = jo.optString("Picture");
        teamMember = new TeamMember(jo.getJSONObject("ReportedMember"));
        // optInt gives 0 when the key is absent or not numeric, so the status falls back to
        // NotViewed; a value of 2 picks values()[2], Approved, and any value below 0 or above 3
        // throws ArrayIndexOutOfBoundsException.
        approvalStatus = AuditorApprovalStatus.values()[jo.optInt("AuditorApprovalStatus")];
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one method must be
     * mirrored in the other, or every later read picks up the wrong value.
     */
    protected ReportedMissionOtherItem(Parcel in) {
        id = in.readInt();
        teamMissionId = in.readInt();
        airplaneItemId = in.readInt();
        itemTypeId = in.readInt();
        description = in.readString();
        picture = in.readString();
        isDeleted = in.readByte() != 0;
        isRecovered = in.readByte() != 0;
        categoryId = in.readInt();
        categoryRefCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(teamMissionId);
        dest.writeInt(airplaneItemId);
        dest.writeInt(itemTypeId);
        dest.writeString(description);
        dest.writeString(picture);
        // Each boolean travels as one byte, 1 or 0, and is decoded with != 0.
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeByte((byte) (isRecovered ? 1 : 0));
        dest.writeInt(categoryId);
        dest.writeString(categoryRefCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportedMissionOtherItem> CREATOR = new Creator<ReportedMissionOtherItem>() {
        @Override
        public ReportedMissionOtherItem createFromParcel(Parcel in) {
            return new ReportedMissionOtherItem(in);
        }

        @Override
        public ReportedMissionOtherItem[] newArray(int size) {
            return new ReportedMissionOtherItem[size];
        }
    };

    public String getCategoryRefCode() {
        return categoryRefCode;
    }

    public void setCategoryRefCode(String categoryRefCode) {
        this.categoryRefCode = categoryRefCode;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
}
