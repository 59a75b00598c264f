/*
 * Flat summary of an aircraft tail number: the ids and codes of the tail, the airplane, the model
 * and the airline, plus a registration code. It can be filled by Gson through the SerializedName
 * keys, by hand from a JSONObject, from a Parcel, or assembled from tail, model and airline
 * objects. getAirplaneTailNumber turns it back into an AirplaneTailNumber with part of the data.
 * The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.resources.model.Airline;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAirplaneTailNumber implements Parcelable {

    /**
     * These keys match the ones read by the JSONObject constructor, so Gson and manual parsing
     * accept the same payload.
     */
    @SerializedName("Id")
    private int id;

    @SerializedName("Code")
    private String code;

    @SerializedName("AirplaneId")
    private int airplaneId;

    @SerializedName("ModelCode")
    private String modelCode;

    @SerializedName("ModelId")
    private int modelId;

    @SerializedName("AirlineId")
    private int airlineId;

    @SerializedName("RegistrationCode")
    private String registrationCode;

    public SimpleAirplaneTailNumber(JSONObject json) throws JSONException {
        id = json.getInt("Id");
        code = json.getString("Code");
        airplaneId = json.getInt("AirplaneId");
        modelCode = json.getString("ModelCode");
        modelId = json.getInt("ModelId");
        airlineId = json.getInt("AirlineId");
        // The only optional key. optString returns an empty string when it is absent, whereas the
        // getters above throw JSONException.
        registrationCode = json.optString("RegistrationCode");
    }

    public static final Parcelable.Creator<SimpleAirplaneTailNumber> CREATOR = new Creator<SimpleAirplaneTailNumber>() {
        @Override
        public SimpleAirplaneTailNumber[] newArray(int size) {
            return new SimpleAirplaneTailNumber[size];
        }

        @Override
        public SimpleAirplaneTailNumber createFromParcel(Parcel source) {
            return new SimpleAirplaneTailNumber(source);
        }
    };

    /**
     * Must read the fields in the same order writeToParcel writes them.
     */
    public SimpleAirplaneTailNumber(Parcel source) {
        id = source.readInt();
        code = source.readString();
        airplaneId = source.readInt();
        modelCode = source.readString();
        modelId = source.readInt();
        airlineId = source.readInt();
        registrationCode = source.readString();
    }

    /**
     * Leaves every field at its default, ready for Gson or the setters.
     */
    public SimpleAirplaneTailNumber(){
    }

    /**
     * The airline id is read straight from the airline's id field. Id and code come from the tail,
     * code and id come from the model, and the airplane id is passed in separately. All three
     * objects must be non-null.
     */
    public SimpleAirplaneTailNumber(AirplaneTailNumber tail, AirplaneModel model, Airline airline, int airplaneId, String registrationCode){
        this.airplaneId = airplaneId;
        airlineId = airline.id;

        this.id = tail.getId();
        this.code = tail.getCode();
        this.modelCode = model.getCode();
        this.modelId = model.getId();
        this.registrationCode = registrationCode;
    }

    /**
     * Same as the constructor above, but registrationCode stays null.
     */
    public SimpleAirplaneTailNumber(AirplaneTailNumber tail, AirplaneModel model, Airline airline, int airplaneId){
        this.airplaneId = airplaneId;
        airlineId = airline.id;

        this.id = tail.getId();
        this.code = tail.getCode();
        this.modelCode = model.getCode();
        this.modelId = model.getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the Parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(code);
        dest.writeInt(airplaneId);
        dest.writeString(modelCode);
        dest.writeInt(modelId);
        dest.writeInt(airlineId);
        dest.writeString(registrationCode);
    }

    @Override
    public String toString() {
        return "SimpleAirplaneTailNumber{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", airplaneId=" + airplaneId +
                ", modelCode='" + modelCode + '\'' +
                ", modelId=" + modelId +
                ", airlineId=" + airlineId +
                ", registrationCode='" + registrationCode + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getAirplaneId() {
        return airplaneId;
    }

    public void setAirplaneId(int airplaneId) {
        this.airplaneId = airplaneId;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getAirlineId() {
        return airlineId;
    }

    public void setAirlineId(int airlineId) {
        this.airlineId = airlineId;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    /**
     * Copies only the id, code and airplane id. Model, airline and registration data are not
     * carried over.
     */
    public AirplaneTailNumber getAirplaneTailNumber() {
        AirplaneTailNumber toReturn = new AirplaneTailNumber();
        toReturn.setId(getId());
        toReturn.setCode(getCode());
        toReturn.setAirplaneId(airplaneId);
        return toReturn;
    }
}
