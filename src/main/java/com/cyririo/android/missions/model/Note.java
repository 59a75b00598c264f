/*
 * Stores a comment on a mission as an ORMLite table row that can also travel in a Parcel. Notes
 * come from the server's JSON or are built locally, with a random sync id. getCreateJson wraps a
 * note in the envelope used to create it. The parcel carries id, text, owner, both dates and the
 * sync id, but not the mission id.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.offline.UserContactPersister;
import com.cyririo.android.util.JsonDateHelper;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Note implements Parcelable {

    /**
     * The id is the table's primary key.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String text;

    @DatabaseField
    private String createdDate;

    @DatabaseField
    private String updatedDate;

    @DatabaseField
    private int missionId;

    /**
     * UserContactPersister converts the owner contact to and from its stored column form.
     */
    @DatabaseField(persisterClass = UserContactPersister.class)
    private UserContact owner;

    @DatabaseField
    private String syncId;

    public static final String OPERATION_CREATED = "Created";
    public static final String OPERATION_EDITED = "Edited";
    public static final String OPERATION_DELETED = "Deleted";

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
    /**
     * Ordinals run None 0, Create 1, Edit 2, Delete 3, and getCreateJson sends the ordinal as the
     * operation code.
     */
    public enum Action {
        None,
        Create,
        Edit,
        Delete
    }

    public Note() {
        // For ormlite
    }

    /**
     * Created and updated dates both come from the one comment date. Each note built here gets a
     * fresh random UUID as its sync id.
     */
    public Note(int id, String text, Date commentDate, UserContact owner) {
        this.id = id;
        this.text = text;
        this.createdDate = JsonDateHelper.parseDate(commentDate);
        this.updatedDate = JsonDateHelper.parseDate(commentDate);
        this.owner = owner;
        this.syncId = UUID.randomUUID().toString();
    }

    /**
     * Leaves syncId null and missionId 0, so those must be set afterwards if they are needed.
     */
    public Note(JSONObject json) throws JSONException {
        id = json.getInt("Id");
        text = Html.fromHtml(json.optString("Comment")).toString();
        // The final text is the raw Comment value with HTML 4 entities decoded; for example, "Tom
        // &amp; Jerry" becomes "Tom & Jerry".
        text = StringEscapeUtils.unescapeHtml4(json.optString("Comment"));
        owner = new UserContact(json.getJSONObject("Owner"));
        createdDate = json.getString("CreatedDate");
        // A missing UpdatedDate gives an empty string, whereas a missing CreatedDate makes
        // getString throw.
        updatedDate = json.optString("UpdatedDate");
    }

    /**
     * The read order must match writeToParcel field for field, or later values are read from the
     * wrong positions.
     */
    protected Note(Parcel in) {
        id = in.readInt();
        text = in.readString();
        owner = in.readParcelable(UserContact.class.getClassLoader());
        createdDate = in.readString();
        updatedDate = in.readString();
        syncId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeInt(id);
        out.writeString(text);
        out.writeParcelable(owner, arg1);
        out.writeString(createdDate);
        out.writeString(updatedDate);
        out.writeString(syncId);
    }

    /**
     * Builds {SyncId, Operation, Comment:{TeamMissionId, Comment, Owner:{Id}, CreatedDate}}. It
     * uses the missionId argument, not the field, and stamps CreatedDate with the current time in
     * GMT rather than the stored createdDate.
     */
    public JSONObject getCreateJson(int missionId) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject innerJson = new JSONObject();
        JSONObject ownerJson = new JSONObject();
        ownerJson.putOpt("Id", owner.getUserId());
        innerJson.putOpt("TeamMissionId", missionId);
        innerJson.putOpt("Comment", text);
        innerJson.putOpt("Owner", ownerJson);
        innerJson.putOpt("CreatedDate", JsonDateHelper.parseDateToGMT(new Date()));
        json.putOpt("SyncId", syncId);
        // Operation is the enum ordinal, so Create is sent as 1; reordering Action changes the
        // number sent.
        json.putOpt("Operation", Action.Create.ordinal());
        json.put("Comment", innerJson);
        return json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public UserContact getOwner() {
        return owner;
    }

    public void setOwner(UserContact owner) {
        this.owner = owner;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }
}
