package com.cyririo.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named text value, such as a reported item's property: JSON {"Name": ..., "Value": ...}.
 */
public class KeyValueAsStringDTO implements Parcelable {

    private String name;
    private String value;

    public KeyValueAsStringDTO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** A missing Value reads as null. */
    public KeyValueAsStringDTO(JSONObject json) throws JSONException {
        this.name = json.getString("Name");
        this.value = json.isNull("Value") ? null : json.getString("Value");
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Name", name);
        json.putOpt("Value", value);
        return json;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    protected KeyValueAsStringDTO(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KeyValueAsStringDTO> CREATOR = new Creator<KeyValueAsStringDTO>() {
        @Override
        public KeyValueAsStringDTO createFromParcel(Parcel in) {
            return new KeyValueAsStringDTO(in);
        }

        @Override
        public KeyValueAsStringDTO[] newArray(int size) {
            return new KeyValueAsStringDTO[size];
        }
    };
}
