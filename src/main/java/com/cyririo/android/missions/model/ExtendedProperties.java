/*
 * Wraps one name/value string pair that is read from and written to org.json under the keys "name"
 * and "value". FOOD_CODE is a name used for one such pair.
 */
package com.cyririo.android.missions.model;

import com.cyririo.android.errors.CyririoErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds an extended profile attribute of users as a name/value pair, such as the food preference.
 */
public class ExtendedProperties {

    public static final String FOOD_CODE = "foodCode";
    private String name;
    private String value;

    public ExtendedProperties() {
    }

    /**
     * A missing key throws inside the try and is only logged. If "name" exists but "value" does
     * not, name is set, value stays null and the constructor still returns normally.
     */
    public ExtendedProperties(JSONObject json) {
        try {
            this.name = json.getString("name");
            this.value = json.getString("value");
        } catch (JSONException e) {
            CyririoErrorHelper.logMessage("Error on json deserialization" + e.getMessage());
        }
    }

    public ExtendedProperties(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * putOpt skips null, so an unset name or value is left out of the JSON instead of being
     * written as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("name", this.name);
        json.putOpt("value", this.value);
        return json;
    }

    @Override
    public String toString() {
        return "ExtendedProperties{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
