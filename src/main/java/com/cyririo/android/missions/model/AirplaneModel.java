/*
 * Holds an airplane model (id, code and body type) and converts it between org.json objects, Gson
 * trees, Android Parcels and outgoing JSON. The body type is kept in two fields. bodyTypeValue is
 * the raw integer Gson fills from "BodyType", and bodyType is the enum set by the explicit
 * constructors and the setter. getBodyType, toJson and writeToParcel use the enum when it is set
 * and fall back to the raw value when it is null. Each integer is an ordinal into BodyType, so 0
 * is None, 1 is Narrow and 2 is Wide.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AirplaneModel implements Parcelable {

    /**
     * The declaration order fixes the ordinals read and written everywhere, so reordering the
     * constants changes the meaning of every stored or received value.
     */
    public enum BodyType {
        None,
        Narrow,
        Wide
    }

    public static final String EXTRA_ID = "extraAirplaneModelId";
    public static final String EXTRA_MODEL = "com.cyririo.android.missions.model.airplanemodel";
    @SerializedName("Id")
    private int id;
    @SerializedName("Code")
    private String code;

    @SerializedName("BodyType")
    private int bodyTypeValue;

    private BodyType bodyType;

    @SerializedName("Model")
    private AirplaneModel airplaneModel;

    public AirplaneModel() {
        // bodyTypeValue is still 0 here, so bodyType is left unset and is taken from
        // bodyTypeValue when read.
        this.bodyType = null;
    }

    public AirplaneModel(JSONObject json) {
        this.id = json.optInt("Id");
        this.code = json.optString("Code");
        // optInt yields 0 when "BodyType" is absent, which gives None. A number outside 0..2
        // throws ArrayIndexOutOfBoundsException.
        this.bodyType = AirplaneModel.BodyType.values()[json.optInt("BodyType")];
    }

    public AirplaneModel(com.google.gson.JsonObject json) {
        // Each key is tried in its capitalised form first and then in camel case. When neither
        // exists, get returns null and the call throws NullPointerException.
        this.id = json.get(json.get("Id") == null ? "id" : "Id").getAsInt();
        this.code = json.get(json.get("Code") == null ? "code" : "Code").getAsString();
        this.bodyType = json.get("BodyType") != null ? BodyType.values()[json.get("BodyType").getAsInt()] : BodyType.values()[json.get("bodyType").getAsInt()];
    }

    public AirplaneModel(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", this.id);
        json.put("Code", this.code);
        // As in writeToParcel: a model read without a body type (the create-mission lists) keeps
        // its raw value, so the mission holding it can still be stored.
        json.put("BodyType", this.bodyType == null ? this.bodyTypeValue : this.bodyType.ordinal());
        return json;
    }

    /**
     * Sends only the id, unlike toJson, which also sends the code and body type.
     */
    public JSONObject getCreationJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", this.id);
        return json;
    }

    public static final Parcelable.Creator<AirplaneModel> CREATOR = new Parcelable.Creator<AirplaneModel>() {

        @Override
        public AirplaneModel[] newArray(int size) {
            return new AirplaneModel[size];
        }

        @Override
        public AirplaneModel createFromParcel(Parcel in) {
            return new AirplaneModel(in);
        }
    };


    public int getBodyTypeValue() {
        return bodyTypeValue;
    }

    public void setBodyTypeValue(int bodyTypeValue) {
        this.bodyTypeValue = bodyTypeValue;
    }

    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.code = in.readString();
        // Must read in the order writeToParcel writes. After the round trip the enum is always
        // set: a null enum with bodyTypeValue 1 is written as 1 and read back as Narrow, while
        // bodyTypeValue stays 0.
        this.bodyType = BodyType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.code);
        if (this.bodyType == null) {
            dest.writeInt(this.bodyTypeValue);
        } else {
            dest.writeInt(this.bodyType.ordinal());
        }

    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BodyType getBodyType() {
        // A set enum wins. Otherwise the raw value is mapped, so 2 gives Wide. setBodyTypeValue
        // does not clear an enum that is already set.
        return bodyType == null ? BodyType.values()[bodyTypeValue] : bodyType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    @Override
    public String toString() {
        return "AirplaneModel{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", bodyTypeValue=" + bodyTypeValue +
                ", bodyType=" + bodyType +
                '}';
    }
}
