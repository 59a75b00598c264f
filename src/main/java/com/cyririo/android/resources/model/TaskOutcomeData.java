/*
 * Holds a task outcome with a name, description, classification, custom number and id. It is
 * created from org.json, a Parcel or a Bundle and exposed as ResourceData, and the JSON and Bundle
 * constructors use the same key names.
 */
package com.cyririo.android.resources.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.util.StringUtil;

import org.json.JSONObject;

public class TaskOutcomeData implements ResourceData {

    public static Parcelable.Creator<TaskOutcomeData> CREATOR = new Parcelable.Creator<TaskOutcomeData>() {
        public TaskOutcomeData[] newArray(int size) {
            return new TaskOutcomeData[size];
        }

        public TaskOutcomeData createFromParcel(Parcel in) {
            return new TaskOutcomeData(in);
        }
    };

    //region private fields

    private String Name;

    private String Description;

    private int Classification;

    private int CustomNumber;

    private int Id;

    //endregion

    //region ToJson

    public TaskOutcomeData(JSONObject json) {
        // Every key is optional, so a missing string becomes empty and a missing number becomes 0.
        // Only this constructor passes the name through StringUtil.title; the Parcel and Bundle
        // constructors keep it as given.
        Name = StringUtil.title(json.optString("Name"));
        Description = json.optString("Description");
        Classification = json.optInt("Classification");
        CustomNumber = json.optInt("CustomNumber");
        Id = json.optInt("Id");
    }

    //endregion

    //region Parcel
    public TaskOutcomeData(Parcel in) {
        // Reads Id, Name, Description, Classification, then CustomNumber, and writeToParcel must
        // write the same order.
        Id = in.readInt();
        Name = in.readString();
        Description = in.readString();
        Classification = in.readInt();
        CustomNumber = in.readInt();
    }

    public TaskOutcomeData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        dest.writeString(Description);
        dest.writeInt(Classification);
        dest.writeInt(CustomNumber);
    }

    public TaskOutcomeData(Bundle bundle) {
        // Missing keys give null strings and 0 ints, unlike the empty strings from the JSON
        // constructor.
        Name = bundle.getString("Name");
        Description = bundle.getString("Description");
        Classification = bundle.getInt("Classification");
        CustomNumber = bundle.getInt("CustomNumber");
        Id = bundle.getInt("Id");
    }
    //endregion

    //region public properties

    public int Classification() {
        return Classification;
    }

    public int CustomNumber() {
        return CustomNumber;
    }

    @Override
    public int getId() {
        return Id;
    }

    @Override
    public String getName() {
        return Name;
    }

    @Override
    public String getDescription() {
        return Description;
    }

    //endregion

    //region setters
    public void setId(int id) {
        this.Id = id;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setDescription(String description) {
        this.Description = description;
    }
    //endregion

}
