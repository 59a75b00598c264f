/*
 * Carries a timestamp string together with an integer category, can be passed between Android
 * components as a Parcelable, and turns into a JSON object keyed "Timestamp" and "Category". The
 * Parcel constructor must read fields in the same order writeToParcel writes them.
 */
package com.cyririo.android.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTimestamp implements Parcelable {

    private String timestamp;
    private int category;

    public CategoryTimestamp(String timestamp, int category) {
        this.timestamp = timestamp;
        this.category = category;
    }

    public CategoryTimestamp(Parcel in) {
        // Reads string then int, the order writeToParcel writes them; changing either side alone
        // corrupts both fields.
        timestamp = in.readString();
        category = in.readInt();
    }

    /**
     * Leaves timestamp null and category 0.
     */
    public CategoryTimestamp() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timestamp);
        dest.writeInt(category);
    }

    /**
     * Android needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static Creator<CategoryTimestamp> CREATOR = new Creator<CategoryTimestamp>() {
        @Override
        public CategoryTimestamp[] newArray(int size) {
            return new CategoryTimestamp[size];
        }

        @Override
        public CategoryTimestamp createFromParcel(Parcel source) {
            return new CategoryTimestamp(source);
        }
    };

	/*--------------------------------------------------
     * JAVA GETTATERS & SETTERS
	 *--------------------------------------------------*/

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

	/*--------------------------------------------------
     * JSON METHODS
	 *--------------------------------------------------*/

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // With Android's JSONObject, putting a null timestamp removes the key, so the object then
        // holds only "Category".
        json.put("Timestamp", timestamp);
        json.put("Category", category);
        return json;
    }

}
