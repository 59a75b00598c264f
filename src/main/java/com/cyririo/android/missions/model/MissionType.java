package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type of a mission as the mission carries it (its "MissionType" object); stored inside the
 * mission row by MissionTypePersister through toJson and the JSON constructor.
 */
public class MissionType implements Parcelable {

    private static final String ID = "Id";
    private static final String NAME = "Name";
    private static final String CODE = "Code";

    @SerializedName(value = ID, alternate = "id")
    private int id;

    @SerializedName(value = NAME, alternate = "name")
    private String name;

    @SerializedName(value = CODE, alternate = "code")
    private String code;

    public MissionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Accepts both PascalCase and camelCase keys; Id is required.
     */
    public MissionType(JSONObject json) throws JSONException {
        id = json.getInt(json.has(ID) ? ID : "id");
        name = fixNull(json.optString(json.has(NAME) ? NAME : "name", null));
        code = fixNull(json.optString(json.has(CODE) ? CODE : "code", null));
    }

    public MissionType(com.cyririo.android.resources.model.MissionType missionType) {
        id = missionType.getId();
        name = missionType.name;
        code = missionType.code;
    }

    private MissionType(Parcel in) {
        id = in.readInt();
        name = in.readString();
        code = in.readString();
    }

    private static String fixNull(String value) {
        return value == null || value.equalsIgnoreCase("null") ? null : value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, id);
        json.putOpt(NAME, name);
        json.putOpt(CODE, code);
        return json;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(code);
    }

    public static final Parcelable.Creator<MissionType> CREATOR = new Parcelable.Creator<MissionType>() {
        public MissionType createFromParcel(Parcel in) {
            return new MissionType(in);
        }

        public MissionType[] newArray(int size) {
            return new MissionType[size];
        }
    };

    @Override
    public String toString() {
        return "MissionType{id=" + id + ", name='" + name + "', code='" + code + "'}";
    }
}
