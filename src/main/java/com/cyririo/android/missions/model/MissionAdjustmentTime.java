/*
 * Holds an allotted mission time and how it was adjusted. It is read from JSON or from a Parcel
 * and written back to a Parcel.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionAdjustmentTime implements Parcelable {
    public int allottedTime;
    public Type adjustmentType;

    public enum Type {
        Normal,
        MinimumTime,
        UserProvided
    }

    public MissionAdjustmentTime() { }

    public MissionAdjustmentTime(JSONObject json) throws JSONException {
        this.allottedTime = json.getInt("MissionAllottedTime");
        // Adjustment is an index into Type's declaration order, so 0 is Normal, 1 is MinimumTime
        // and 2 is UserProvided. Any other number throws ArrayIndexOutOfBoundsException, and
        // reordering the enum changes the mapping.
        this.adjustmentType = Type.values()[json.getInt("Adjustment")];
    }

    protected MissionAdjustmentTime(Parcel in) {
        allottedTime = in.readInt();
        adjustmentType = Type.values()[in.readInt()];
    }

    public static final Parcelable.Creator<MissionAdjustmentTime> CREATOR = new Parcelable.Creator<MissionAdjustmentTime>() {
        @Override
        public MissionAdjustmentTime createFromParcel(Parcel in) {
            return new MissionAdjustmentTime(in);
        }

        @Override
        public MissionAdjustmentTime[] newArray(int size) {
            return new MissionAdjustmentTime[size];
        }
    };

    @Override
    public String toString() {
        return "Adjustment " + adjustmentType.toString() + ", amount " + allottedTime + ";";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(allottedTime);
        // Stores the ordinal that the Parcel constructor reads back, so adjustmentType must be set
        // before writing.
        parcel.writeInt(adjustmentType.ordinal());
    }
}
