/*
 * Holds an airplane section's id, name and short name, built from an org.json object or a Parcel
 * and matched by id through Criteria. It carries no database or Gson annotations.
 */
package com.cyririo.android.resources.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AirplaneSection implements Parcelable,Criteria{

    public static Parcelable.Creator<AirplaneSection> CREATOR = new Parcelable.Creator<AirplaneSection>() {
        public AirplaneSection[] newArray(int size) {
            return new AirplaneSection[size];
        }

        public AirplaneSection createFromParcel(Parcel in) {
            return new AirplaneSection(in);
        }
    };

    private int id;

    public String name;

    public String shortName;

    //region ToJson
    public AirplaneSection(JSONObject jsonObject) throws JSONException {
        // Id, Name and ShortName are all required, so a missing key throws JSONException.
        this.setId(jsonObject.getInt("Id"));
        name = jsonObject.getString("Name");
        shortName = jsonObject.getString("ShortName");
    }
    //endregion

    //#region Parcel
    public AirplaneSection(Parcel in) {
        readParcel(in);
    }
    public AirplaneSection(){

    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as one int then two strings, and readParcel reads them back in the same order.
        dest.writeInt(this.getId());
        dest.writeString(name);
        dest.writeString(shortName);
    }

    private void readParcel(Parcel in) {
        this.setId(in.readInt());
        name = in.readString();
        shortName = in.readString();
    }
    //#endregion

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
