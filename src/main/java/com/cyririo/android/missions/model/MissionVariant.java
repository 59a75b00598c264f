/*
 * Holds a mission variant (id, code, display code and preferred flag) that can be read from JSON,
 * written to JSON, passed in a Parcel or mapped by Gson. The JSON constructor and the Gson
 * annotations both accept PascalCase or camelCase keys, while toJson always writes PascalCase.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionVariant implements Parcelable{

    public static String NO_VERSION = "No Version";
    public static final String DEFAULT_CODE = "default";

    private static final String ID = "Id";
    private static final String CODE = "Code";
    private static final String DISPLAY_CODE = "DisplayCode";
    private static final String IS_PREFERRED = "IsPreferred";

    @SerializedName(value = "Id", alternate = "id")
    public int id;

    @SerializedName(value = "Code", alternate = "code")
    public String code;

    @SerializedName(value = "DisplayCode", alternate = "displayCode")
    public String displayCode;

    @SerializedName(value = "IsPreferred", alternate = "isPreferred")
    public Boolean isPreferred;

    public MissionVariant(JSONObject json) throws JSONException {
        // Uses "Id" when present and otherwise "id"; getInt throws JSONException if neither key
        // holds a number.
        id = json.getInt(json.has(ID) ? ID : "id");
        // An id of zero or below ignores any code in the JSON and uses "default"; for example,
        // {"Id":0,"DisplayCode":"A"} gets code "default".
        if(id > 0)
            code = json.getString(json.has(CODE) ? CODE : "code");
        else
            code = DEFAULT_CODE;
        displayCode = json.getString(json.has(DISPLAY_CODE) ? DISPLAY_CODE : "displayCode");
        // optBoolean gives false for a missing key, so this constructor never leaves isPreferred
        // null.
        isPreferred = json.optBoolean(json.has(IS_PREFERRED) ? IS_PREFERRED : "isPreferred");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(ID, id);
        json.putOpt(CODE, code);
        json.putOpt(DISPLAY_CODE, displayCode);
        // putOpt skips null values, so a null isPreferred, which Gson can produce, leaves the key
        // out.
        json.putOpt(IS_PREFERRED, isPreferred);
        return json;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; a preferred flag written from null
     * comes back as false.
     */
    public MissionVariant(Parcel in) {
        id = in.readInt();
        code = in.readString();
        displayCode = in.readString();
        isPreferred = in.readByte() > 0;
    }

    public static Parcelable.Creator<MissionVariant> CREATOR = new Parcelable.Creator<MissionVariant>() {
        public MissionVariant createFromParcel(Parcel in) {
            return new MissionVariant(in);
        }

        public MissionVariant[] newArray(int size) {
            return new MissionVariant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeInt(id);
        out.writeString(code);
        out.writeString(displayCode);
        // Only Boolean.TRUE is written as 1, so both null and false are stored as 0.
        out.writeByte((byte) (Boolean.TRUE.equals(isPreferred) ? 1 : 0));
    }

    @Override
    public String toString() {
        return "MissionVariant{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", displayCode='" + displayCode + '\'' +
                ", isPreferred=" + isPreferred +
                '}';
    }
}
