/*
 * Holds a mission type that can be an ORMLite row keyed by id, mapped by Gson, parsed from
 * org.json, copied from com.cyririo.android.missions.model.MissionType, and sent as a Parcelable.
 * Gson accepts each field under a lowercase name or a capitalized alternate. The JSON constructor
 * accepts both spellings the same way, while toJson always writes lowercase keys.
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
public class MissionType implements Parcelable, Criteria {
    public static final String EXTRA_ID = "missionTypeId";
    public static final String EXTRA_MISSION_TYPE = "extraMissionType";

    @SerializedName(value = "id", alternate = "Id")
    @DatabaseField(id = true)
    private int id;

    @SerializedName(value = "name", alternate = "Name")
    @DatabaseField
    public String name;

    @SerializedName(value = "code", alternate = "Code")
    @DatabaseField
    public String code;

    @SerializedName(value = "qualityWeight", alternate = "QualityWeight")
    @DatabaseField
    public int qualityWeight;

    @SerializedName(value = "rank", alternate = "Rank")
    @DatabaseField
    public int rank;

    //region ToJson

    public MissionType(com.cyririo.android.missions.model.MissionType mission) {
        // Only id, name and code are copied, so rank and qualityWeight stay 0.
        setId(mission.getId());
        name = mission.getName();
        code = mission.getCode();
    }
    public MissionType(JSONObject jsonObject) throws JSONException {
        // Each key is looked up capitalized first, then in lowercase. For
        // {"id":3,"Name":"Cargo","code":"C"}, the id comes from "id", the name from "Name" and the
        // code from "code". Id, name and code are required, while rank and qualityWeight default
        // to 0 when absent.
        setId(jsonObject.getInt(jsonObject.has("Id") ? "Id" : "id"));
        name = jsonObject.getString(jsonObject.has("Name") ? "Name" : "name");
        code = jsonObject.getString(jsonObject.has("Code") ? "Code" : "code");
        rank = jsonObject.optInt(jsonObject.has("Rank") ? "Rank" : "rank");
        qualityWeight = jsonObject.optInt(jsonObject.has("QualityWeight") ? "QualityWeight" : "qualityWeight");
    }

    //endregion

    //region Parcel
    public static Parcelable.Creator<MissionType> CREATOR = new Parcelable.Creator<MissionType>() {
        @Override
        public MissionType[] newArray(int size) {
            return new MissionType[size];
        }

        @Override
        public MissionType createFromParcel(Parcel in) {
            return new MissionType(in);
        }
    };

    public MissionType(Parcel in) {
        // Reads id, name, code, qualityWeight, then rank, and writeToParcel must keep this order.
        setId(in.readInt());
        name = in.readString();
        code = in.readString();
        qualityWeight = in.readInt();
        rank = in.readInt();
    }

    public MissionType() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getId());
        dest.writeString(name);
        dest.writeString(code);
        dest.writeInt(qualityWeight);
        dest.writeInt(rank);
    }
    //endregion

    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        // putOpt skips a null name or code. The lowercase keys are read back through the JSON
        // constructor's fallback.
        ret.putOpt("id", id);
        ret.putOpt("name", name);
        ret.putOpt("code", code);
        ret.putOpt("qualityWeight", qualityWeight);
        ret.putOpt("rank", rank);
        return ret;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MissionType{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", rank=" + rank +
                ", qualityWeight=" + qualityWeight +
                '}';
    }
}
