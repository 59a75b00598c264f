/*
 * Holds one airline record that can be stored as an ORMLite row keyed by id, mapped by Gson
 * through the SerializedName keys, built from or written to an org.json object by hand, and passed
 * between components as a Parcelable. The JSON constructor and toJson use the same capitalized
 * keys, so an object written by toJson can be read back by the constructor. The Parcel writer and
 * reader must keep the same field order.
 */
package com.cyririo.android.resources.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Airline implements Parcelable, Criteria {
    public static final String EXTRA_AIRLINE = "extraAirline";
    public static final String EXTRA_ARRAY_LIST = "extraArrayList";
    public static final String EXTRA_AIRLINE_ID = "extraAirlineId";

    @SerializedName("Id")
    @DatabaseField(id = true)
    public int id;

    @SerializedName("Name")
    @DatabaseField
    public String name;

    @SerializedName("ShortName")
    @DatabaseField
    public String shortName;

    @SerializedName("Logo")
    @DatabaseField
    public String logo;

    @SerializedName("DisabledLogo")
    @DatabaseField
    public String disabledLogo;

    @SerializedName("IsRegionalCarrier")
    @DatabaseField
    public boolean isRegionalCarrier;

    //region ToJson
    public Airline(JSONObject jsonObject) throws JSONException {
        // Id, Name and ShortName are required, because getInt and getString throw JSONException
        // when the key is missing. The remaining keys are optional: a missing Logo becomes an
        // empty string and a missing IsRegionalCarrier becomes false.
        id = jsonObject.getInt("Id");
        name = jsonObject.getString("Name");
        shortName = jsonObject.getString("ShortName");
        logo = jsonObject.optString("Logo");
        disabledLogo = jsonObject.optString("DisabledLogo");
        isRegionalCarrier = jsonObject.optBoolean("IsRegionalCarrier");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("Id", id);
        ret.put("Name", name);
        ret.put("ShortName", shortName);
        // With org.json, putting a null value removes the key, so a null logo or disabled logo is
        // left out of the output instead of being written as null.
        ret.put("Logo", logo);
        ret.put("DisabledLogo", disabledLogo);
        ret.put("IsRegionalCarrier", isRegionalCarrier);
        return ret;
    }
    //endregion

    //region Creation
    public JSONObject getCreationJson() throws JSONException {
        // Carries only the id, unlike toJson, which writes every field.
        JSONObject ret = new JSONObject();
        ret.put("Id", id);
        return ret;
    }
    //endregion

    // #region Parcel
    public static Parcelable.Creator<Airline> CREATOR = new Parcelable.Creator<Airline>() {
        public Airline[] newArray(int size) {
            return new Airline[size];
        }

        public Airline createFromParcel(Parcel in) {
            return new Airline(in);
        }
    };

    public Airline(Parcel in) {
        readParcel(in);
    }

    public Airline() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match readParcel exactly: one int, four strings, then one
        // byte.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(logo);
        dest.writeString(disabledLogo);
        // The flag is stored as a byte, 1 for true and 0 for false, and readParcel treats any
        // non-zero byte as true.
        dest.writeByte((byte) (isRegionalCarrier ? 1 : 0));
    }

    private void readParcel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        shortName = in.readString();
        logo = in.readString();
        disabledLogo = in.readString();
        isRegionalCarrier = in.readByte() != 0;
    }
    //endregion

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Airline{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", shortName='" + shortName + '\'' +
                ", logo='" + logo + '\'' +
                ", disabledLogo='" + disabledLogo + '\'' +
                ", isRegionalCarrier=" + isRegionalCarrier +
                '}';
    }

}
