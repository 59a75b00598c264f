/*
 * Holds one schedule reference entry: arrival and departure alert flags, an audited flag, the
 * current airport location and an integer reference code. It converts the entry to and from JSON
 * and an Android parcel. The three flags are boxed Booleans. The parcel preserves their null state
 * with a three-value byte, while the JSON constructor always yields true or false.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleReferences implements Parcelable {

    private static final String IS_AUDITED = "IsAudited";
    private static final String CURRENT_LOCATION = "CurrentLocation";
    private static final String ARRIVAL_ALERT = "ArrivalAlert";
    private static final String DEPARTURE_ALERT = "DepartureAlert";
    public static final String SCHEDULE_REFERENCE = "ScheduleReference";

    public ScheduleReferences() {

    }

    /**
     * The isViewed argument is stored in isAudited.
     */
    public ScheduleReferences(Boolean arrivalAlert, AirportLocation currentLocation, Boolean departureAlert, Boolean isViewed, int scheduleReference) {
        this.arrivalAlert = arrivalAlert;
        this.currentLocation = currentLocation;
        this.departureAlert = departureAlert;
        this.isAudited = isViewed;
        this.scheduleReference = scheduleReference;
    }

    /**
     * Absent keys become false for the flags and 0 for the reference code. currentLocation is
     * always a new AirportLocation built from whatever optJSONObject returns, which is null when
     * the key is missing or not an object.
     */
    public ScheduleReferences(JSONObject jsonObject) {

        this.arrivalAlert = jsonObject.optBoolean(ARRIVAL_ALERT);
        this.currentLocation = new AirportLocation(jsonObject.optJSONObject(CURRENT_LOCATION));
        this.departureAlert = jsonObject.optBoolean(DEPARTURE_ALERT);
        this.isAudited = jsonObject.optBoolean(IS_AUDITED);
        this.scheduleReference = jsonObject.optInt(SCHEDULE_REFERENCE);
    }

    /**
     * Copies the flag and code values but shares the same AirportLocation instance with the
     * source.
     */
    public ScheduleReferences(ScheduleReferences scheduleReferences) {
        this.arrivalAlert = scheduleReferences.arrivalAlert;
        this.currentLocation = scheduleReferences.currentLocation;
        this.departureAlert = scheduleReferences.departureAlert;
        this.isAudited = scheduleReferences.isAudited;
        this.scheduleReference = scheduleReferences.scheduleReference;
    }

    protected ScheduleReferences(Parcel in) {
        byte tmpArrivalAlert = in.readByte();
        // Byte 2 means null, and any other byte means true when non-zero, so 2 gives null, 0 gives
        // false and 1 gives true.
        arrivalAlert = tmpArrivalAlert == 2 ? null : tmpArrivalAlert != 0;
        // readValue must sit in the same position as writeValue does in writeToParcel, between the
        // arrival and departure bytes.
        currentLocation = (AirportLocation) in.readValue(AirportLocation.class.getClassLoader());
        byte tmpDepartureAlert = in.readByte();
        departureAlert = tmpDepartureAlert == 2 ? null : tmpDepartureAlert != 0;
        byte tmpIsAudited = in.readByte();
        isAudited = tmpIsAudited == 2 ? null : tmpIsAudited != 0;
        scheduleReference = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag takes one byte: 2 for null, 1 for true, 0 for false, which is the scheme the
        // Parcel constructor decodes. The write order is arrival, location, departure, audited,
        // code, and it must match that constructor.
        if (arrivalAlert == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (arrivalAlert ? 1 : 0));
        }
        // writeValue stores a type marker with the value, which lets readValue restore it,
        // including a null location.
        dest.writeValue(currentLocation);
        if (departureAlert == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (departureAlert ? 1 : 0));
        }
        if (isAudited == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (isAudited ? 1 : 0));
        }
        dest.writeInt(scheduleReference);
    }

    public static final Creator<ScheduleReferences> CREATOR = new Creator<ScheduleReferences>() {
        @Override
        public ScheduleReferences createFromParcel(Parcel in) {
            return new ScheduleReferences(in);
        }

        @Override
        public ScheduleReferences[] newArray(int size) {
            return new ScheduleReferences[size];
        }
    };

    public Boolean getArrivalAlert() {
        return arrivalAlert;
    }

    public void setArrivalAlert(Boolean arrivalAlert) {
        this.arrivalAlert = arrivalAlert;
    }

    public AirportLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(AirportLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Boolean getDepartureAlert() {
        return departureAlert;
    }

    public void setDepartureAlert(Boolean departureAlert) {
        this.departureAlert = departureAlert;
    }

    public Boolean getAudited() {
        return isAudited;
    }

    public void setAudited(Boolean audited) {
        isAudited = audited;
    }

    public int getScheduleReference() {
        return scheduleReference;
    }

    public void setScheduleReference(int scheduleReference) {
        this.scheduleReference = scheduleReference;
    }

    @SerializedName(ARRIVAL_ALERT)
    private Boolean arrivalAlert;
    @SerializedName(CURRENT_LOCATION)
    private AirportLocation currentLocation;
    @SerializedName(DEPARTURE_ALERT)
    private Boolean departureAlert;
    @SerializedName(IS_AUDITED)
    private Boolean isAudited;
    /**
     * A plain int, so a missing value reads as 0 from both the JSON constructor and Gson.
     */
    @SerializedName(SCHEDULE_REFERENCE)
    private int scheduleReference;

    /**
     * Prints isAudited under the label isViewed.
     */
    @Override
    public String toString() {
        return "ScheduleReferences{" +
                "arrivalAlert=" + arrivalAlert +
                ", currentLocation=" + currentLocation +
                ", departureAlert=" + departureAlert +
                ", isViewed=" + isAudited +
                ", scheduleReference=" + scheduleReference +
                '}';
    }

    /**
     * currentLocation must be non-null because its toJson is called. Passing a null flag to put
     * removes that key, so the output then lacks it. scheduleReference is always written.
     */
    public JSONObject transformToJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ARRIVAL_ALERT,arrivalAlert);
        jsonObject.put(DEPARTURE_ALERT, departureAlert);
        jsonObject.put(CURRENT_LOCATION, currentLocation.toJson());
        jsonObject.put(IS_AUDITED, isAudited);
        jsonObject.put(SCHEDULE_REFERENCE, scheduleReference);
        return jsonObject;
    }
}
