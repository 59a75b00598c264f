/*
 * Describes one queued event as both an ORMLite table row and a Parcelable, so the same object can
 * be stored by EventQueue and passed between Android components. Both data constructors set status
 * to Pending, and EventQueue picks events by that status and by timeAdded. incrementRetries moves
 * an event to Error once its retry count passes the limit for its current retry status. Field
 * changes stay in memory until they are written back through EventQueue.update.
 */
package com.cyririo.android.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.offline.JsonObjectPersister;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information related to an event that happened while the user was offline
 */
@DatabaseTable
public class OfflineEvent implements Parcelable {

    public static final String EXTRA_DATA = "extraData";

    /**
     * Both limits are checked in incrementRetries with a strict greater-than: a PendingRetry event
     * turns to Error on the increment that takes retries from 3 to 4, while PendingMoreRetries
     * allows up to 20.
     */
    public static final int MAX_RETRY_COUNT = 3;
    public static final int MAX_MORE_RETRIES = 20;

    public static final Parcelable.Creator<OfflineEvent> CREATOR = new Parcelable.Creator<OfflineEvent>() {
        public OfflineEvent createFromParcel(Parcel in) {
            return new OfflineEvent(in);
        }

        public OfflineEvent[] newArray(int size) {
            return new OfflineEvent[size];
        }
    };

    /**
     * Enum holding possible event types
     */
    public enum Type {
        None,
        ReportMissionOther,
        SubmitMissionOtherPicture,
        TaskComplete,
        MissionComplete,
        UpdateMissionOther,
        CreateMissionNote,
        PauseMission,
        ResumeMission,
        ReportTimeChanged,
        MissionStart,
        JoinMission,
        LeaveMission,
        ConfirmMissionStart
    }

    public enum Status {
        Pending,
        Error,
        PendingRetry,
        PendingMoreRetries,
        PendingDelete
    }

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int userId;

    /**
     * Stored as the constant's ordinal, and the parcel form uses the ordinal too, so inserting or
     * reordering Type constants changes what existing rows and parcels mean; add new types at the
     * end.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type type;

    @DatabaseField(persisterClass = JsonObjectPersister.class)
    private JSONObject data;

    /**
     * Holds milliseconds since the epoch when set by the three-argument constructor; EventQueue
     * orders by this column, so it decides the event's place in the queue.
     */
    @DatabaseField
    private long timeAdded;

    @DatabaseField
    private String error;

    /**
     * Stored by constant name, and EventQueue filters on this column by those names, so renaming a
     * constant strands rows saved under the old name.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Status status; // See OfflineEvent.Status

    @DatabaseField
    private int retries = 0;

    /**
     * ORMLite uses this no-argument constructor to create the object before filling its fields
     * from a row; status and time stay unset here.
     */
    public OfflineEvent() {}

    public OfflineEvent(int userId, Type type, JSONObject data) {
        this.userId = userId;
        this.type = type;
        this.data = data;
        this.timeAdded = System.currentTimeMillis();
        this.status = Status.Pending;
    }

    /**
     * A caller-chosen timeAdded lets an event be placed earlier or later in EventQueue's ordering.
     */
    public OfflineEvent(int userId, Type type, JSONObject data, long timeAdded) {
        this.userId = userId;
        this.type = type;
        this.data = data;
        this.timeAdded = timeAdded;
        this.status = Status.Pending;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow writeToParcel's order exactly: id, userId, timeAdded, type ordinal, data,
     * retries, status name, error.
     */
    public OfflineEvent(Parcel in) {
        this.id = in.readInt();
        this.userId = in.readInt();
        this.timeAdded = in.readLong();
        // Indexes values() with the ordinal written by writeToParcel, so both sides must see the
        // same Type order.
        this.type = Type.values()[in.readInt()];
        try {
            // Text that is not valid JSON yields an empty object instead of failing the whole
            // read.
            this.data = new JSONObject(in.readString());
        } catch (JSONException e) {
            this.data = new JSONObject();
        }
        this.retries = in.readInt();
        String statusName = in.readString();
        // A null status is written as a null string and restored here as null.
        this.status = statusName == null ? null : Status.valueOf(statusName);
        this.error = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeLong(this.timeAdded);
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.data.toString());
        dest.writeInt(this.retries);
        dest.writeString(this.status == null ? null : this.status.name());
        dest.writeString(this.error);
    }

    /**
     * Counts one attempt, and only the two retry statuses can switch to Error here. For example, a
     * PendingMoreRetries event at 20 retries goes to 21 and turns to Error, while a Pending event
     * just counts up.
     */
    public void incrementRetries() {
        ++retries;

        if (Status.PendingRetry.equals(status) && retries > MAX_RETRY_COUNT) {
            status = Status.Error;
        }
        else if (Status.PendingMoreRetries.equals(status) && retries > MAX_MORE_RETRIES) {
            status = Status.Error;
        }

    }

    public int getUserId() {
        return userId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    public void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public int getId() {
        return id;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Override
    public String toString() {
        // Leaves out id, timeAdded, retries and error.
        return "OfflineEvent - UserId: " + userId + ", Type: " + type + ", Data: " + data.toString() + ", Status: " + status;
    }
}
