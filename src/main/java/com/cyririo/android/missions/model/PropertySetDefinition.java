/*
 * Holds a list of OtherItemPropertyConfiguration entries and carries it between a JSON object and
 * an Android parcel, keeping a null list distinct from an empty one in the parcel.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertySetDefinition implements Parcelable {

    private ArrayList<OtherItemPropertyConfiguration> configs;

    public PropertySetDefinition() {
    }

    public PropertySetDefinition(ArrayList<OtherItemPropertyConfiguration> config) {
        this.configs = config;
    }

    /**
     * Requires a "configs" array. getJSONArray throws JSONException if the key is missing or is
     * not an array, and getJSONObject throws for any element that is not an object. The list is
     * pre-sized to the array length.
     */
    public PropertySetDefinition(JSONObject jsonObject) throws JSONException {
        this.configs = new ArrayList<>(jsonObject.getJSONArray("configs").length());
        for (int indexOfConfig = 0; indexOfConfig < jsonObject.getJSONArray("configs").length(); indexOfConfig++){
            OtherItemPropertyConfiguration propertyConfiguration = new OtherItemPropertyConfiguration(jsonObject.getJSONArray("configs").getJSONObject(indexOfConfig));
            configs.add(propertyConfiguration);
        }
    }

    protected PropertySetDefinition(Parcel in) {
        // A leading 0x01 means a list follows. Any other byte leaves configs null, which matches
        // the 0x00 that writeToParcel writes for a null list.
        if (in.readByte() == 0x01) {
            configs = new ArrayList<OtherItemPropertyConfiguration>();
            in.readList(configs, OtherItemPropertyConfiguration.class.getClassLoader());
        } else {
            configs = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (configs == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList records each element together with its value type, and readList in the
            // Parcel constructor rebuilds the elements using the element class's loader.
            dest.writeList(configs);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PropertySetDefinition> CREATOR = new Parcelable.Creator<PropertySetDefinition>() {
        @Override
        public PropertySetDefinition createFromParcel(Parcel in) {
            return new PropertySetDefinition(in);
        }

        @Override
        public PropertySetDefinition[] newArray(int size) {
            return new PropertySetDefinition[size];
        }
    };

    public ArrayList<OtherItemPropertyConfiguration> getConfigs() {
        return configs;
    }

    public void setConfigs(ArrayList<OtherItemPropertyConfiguration> configs) {
        this.configs = configs;
    }

    @Override
    public String toString() {
        return "PropertySetDefinition{" +
                "configs=" + configs +
                '}';
    }
}
