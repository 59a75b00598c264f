/*
 * Holds one reporter team member, made up of first and last name, ids, a lead flag and a
 * membership status. It is built from a JSON object, from explicit values or from an Android
 * parcel. The parcel constructor and writeToParcel must keep the same field order: firstName, id,
 * isLead, lastName, membershipStatus, userId, userJobId.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReporterMember implements Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them, so any mismatch would shift every later
     * value. isLead comes from one byte, and any non-zero byte means true.
     */
    protected ReporterMember(Parcel in) {
        firstName = in.readString();
        id = in.readInt();
        isLead = in.readByte() != 0;
        lastName = in.readString();
        membershipStatus = in.readInt();
        userId = in.readInt();
        userJobId = in.readInt();
    }

    public ReporterMember() {

    }

    /**
     * Every key is required. getString, getInt and getBoolean throw JSONException when a key is
     * missing or cannot be converted, so a partial object produces no instance. Key names are
     * case-sensitive, so "FirstName" works but "firstName" does not.
     */
    public ReporterMember(JSONObject jsonObject) throws JSONException {
        firstName = jsonObject.getString("FirstName");
        id = jsonObject.getInt("Id");
        isLead = jsonObject.getBoolean("IsLead");
        lastName = jsonObject.getString("LastName");
        membershipStatus = jsonObject.getInt("MembershipStatus");
        userId = jsonObject.getInt("UserId");
        userJobId = jsonObject.getInt("UserJobId");
    }

    public ReporterMember(String firstName, int id, boolean isLead, String lastName, int membershipStatus, int userId, int userJobId) {
        this.firstName = firstName;
        this.id = id;
        this.isLead = isLead;
        this.lastName = lastName;
        this.membershipStatus = membershipStatus;
        this.userId = userId;
        this.userJobId = userJobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeInt(id);
        // The boolean is stored as one byte, 1 or 0, because the Parcel constructor reads it back
        // with readByte.
        dest.writeByte((byte) (isLead ? 1 : 0));
        dest.writeString(lastName);
        dest.writeInt(membershipStatus);
        dest.writeInt(userId);
        dest.writeInt(userJobId);
    }

    /**
     * Android calls this to rebuild instances from a parcel. It delegates to the protected Parcel
     * constructor.
     */
    public static final Creator<ReporterMember> CREATOR = new Creator<ReporterMember>() {
        @Override
        public ReporterMember createFromParcel(Parcel in) {
            return new ReporterMember(in);
        }

        @Override
        public ReporterMember[] newArray(int size) {
            return new ReporterMember[size];
        }
    };

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isLead() {
        return isLead;
    }

    public void setIsLead(boolean lead) {
        isLead = lead;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getMembershipStatus() {
        return membershipStatus;
    }

    public void setMembershipStatus(int membershipStatus) {
        this.membershipStatus = membershipStatus;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserJobId() {
        return userJobId;
    }

    public void setUserJobId(int userJobId) {
        this.userJobId = userJobId;
    }

    private String firstName;
    private int id;
    private boolean isLead;
    private String lastName;
    /**
     * Kept as the raw int from JSON or the parcel, and no mapping to named states is applied here.
     */
    private int membershipStatus;
    private int userId;
    private int userJobId;

    @Override
    public String toString() {
        return "ReporterMember{" +
                "firstName='" + firstName + '\'' +
                ", id=" + id +
                ", isLead=" + isLead +
                ", lastName='" + lastName + '\'' +
                ", membershipStatus=" + membershipStatus +
                ", userId=" + userId +
                ", userJobId=" + userJobId +
                '}';
    }
}
