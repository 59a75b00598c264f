/*
 * Holds a provisioning entry read from org.json or a Parcel and exposed as ResourceData, with its
 * description taken from provisioningDescription.
 */
package com.cyririo.android.resources.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.errors.CyririoErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisioningData implements Parcelable, ResourceData {
    public static final Parcelable.Creator<ProvisioningData> CREATOR = new Parcelable.Creator<ProvisioningData>() {

        @Override
        public ProvisioningData[] newArray(int size) {
            return new ProvisioningData[size];
        }

        @Override
        public ProvisioningData createFromParcel(Parcel source) {
            return new ProvisioningData(source);
        }
    };

    public String customNumber;
    public int id;
    public String name;
    public String provisioningDescription;
    public int rank;

    public ProvisioningData(JSONObject json) {
        try {
            // CustomNumber is the only required key. If it is missing, getString throws before any
            // other field is set, the exception is only logged, and the object keeps null strings
            // and zero ints. Other missing keys become 0 or an empty string.
            customNumber = json.getString("CustomNumber");
            id = json.optInt("Id");
            name = json.optString("Name");
            provisioningDescription = json.optString("ProvisioningDescription");
            rank = json.optInt("Rank");
        } catch (JSONException e) {
            CyririoErrorHelper.logException(e);
        }
    }

    public ProvisioningData(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id, name, rank, description, then customNumber rather than in declaration
        // order, and readFromParcel must read the same sequence.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeString(provisioningDescription);
        dest.writeString(customNumber);
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        rank = in.readInt();
        provisioningDescription = in.readString();
        customNumber = in.readString();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return provisioningDescription;
    }

}
