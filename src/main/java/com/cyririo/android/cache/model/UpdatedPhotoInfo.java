/*
 * Describes one updated photo: the entity it belongs to, a related context entity and the
 * timestamp of the cached copy. Instances are built from JSON or rebuilt from a Parcel, and
 * UpdatedCategory parcels lists of them.
 */
package com.cyririo.android.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatedPhotoInfo implements Parcelable {

    private long entityId;
    private long contextEntityId;
    private String cachedPhotoTimestamp;

    /**
     * All three keys are required; a missing one, or an id that is not a number, throws
     * JSONException.
     */
    public UpdatedPhotoInfo(JSONObject json) throws JSONException {
        entityId = json.getLong("EntityId");
        cachedPhotoTimestamp = json.getString("CachedPhotoTimestamp");
        contextEntityId = json.getLong("ContextEntityId");
    }

    /**
     * The read order, entityId then timestamp then contextEntityId, must match writeToParcel
     * exactly, or the two longs and the string shift.
     */
    public UpdatedPhotoInfo(Parcel in) {
        entityId = in.readLong();
        cachedPhotoTimestamp = in.readString();
        contextEntityId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(entityId);
        dest.writeString(cachedPhotoTimestamp);
        dest.writeLong(contextEntityId);
    }

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel, including
     * inside UpdatedCategory's typed list.
     */
    public static Creator<UpdatedPhotoInfo> CREATOR = new Creator<UpdatedPhotoInfo>() {
        @Override
        public UpdatedPhotoInfo[] newArray(int size) {
            return new UpdatedPhotoInfo[size];
        }

        @Override
        public UpdatedPhotoInfo createFromParcel(Parcel source) {
            return new UpdatedPhotoInfo(source);
        }
    };

	/*--------------------------------------------------
     * JAVA GETTATERS & SETTERS
	 *--------------------------------------------------*/

    public String getCachedPhotoTimestamp() {
        return cachedPhotoTimestamp;
    }

    public void setCachedPhotoTimestamp(String cachedPhotoTimestamp) {
        this.cachedPhotoTimestamp = cachedPhotoTimestamp;
    }

    /**
     * The id is the entity id parsed from "EntityId".
     */
    public long getId() {
        return entityId;
    }

    public void setId(long id) {
        this.entityId = id;
    }

    public long getContextEntityId() {
        return contextEntityId;
    }

    public void setContextEntityId(long contextEntityId) {
        this.contextEntityId = contextEntityId;
    }

    @Override
    public String toString() {
        return "UpdatedPhotoInfo{" +
                "entityId=" + entityId +
                ", contextEntityId=" + contextEntityId +
                ", cachedPhotoTimestamp='" + cachedPhotoTimestamp + '\'' +
                '}';
    }
}
