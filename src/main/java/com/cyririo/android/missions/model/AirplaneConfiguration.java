/*
 * Describes an airplane configuration: an id, name and code, plus optional airline, model and tail
 * number objects. It can be built from JSON, turned back into JSON and passed in parcels. Each of
 * the three nested objects may be null. The JSON constructor leaves them null when their key is
 * absent, toJson omits them when null, and the parcel records them as nullable parcelables. The
 * Gson annotations use the same key constants as the manual JSON code.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.resources.model.Airline;

import org.json.JSONException;
import org.json.JSONObject;

public class AirplaneConfiguration implements Parcelable {
    private static final String ID_JSON = "Id";
    private static final String NAME_JSON = "Name";
    private static final String AIRLINE_JSON = "Airline";
    private static final String MODEL_JSON = "Model";
    private static final String TAIL_NUMBER_JSON = "TailNumber";
    private static final String CODE_JSON = "Code";

    @SerializedName(ID_JSON) private int id;
    @SerializedName(NAME_JSON) private String name;
    @SerializedName(CODE_JSON) private String code;
    @SerializedName(AIRLINE_JSON) private Airline airline;
    @SerializedName(MODEL_JSON) private AirplaneModel model;
    @SerializedName(TAIL_NUMBER_JSON) private AirplaneTailNumber tailNumber;

    public AirplaneConfiguration() {
    }

    public AirplaneConfiguration(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Scalar keys use opt getters, so a missing "Id" gives 0 and a missing "Name" or "Code" gives
     * "". A nested object is built only when its key is present and not JSON null; otherwise the
     * field stays null. A present value that is not an object still makes getJSONObject throw.
     */
    public AirplaneConfiguration(JSONObject json) throws JSONException {
        id = json.optInt(ID_JSON);
        name = json.optString(NAME_JSON);
        code = json.optString(CODE_JSON);

        if (!json.isNull(AIRLINE_JSON)) {
            setAirline(new Airline(json.getJSONObject(AIRLINE_JSON)));
        }

        if (!json.isNull(MODEL_JSON)) {
            setModel(new AirplaneModel(json.getJSONObject(MODEL_JSON)));
        }

        if (!json.isNull(TAIL_NUMBER_JSON)) {
            setTailNumber(new AirplaneTailNumber(json.getJSONObject(TAIL_NUMBER_JSON)));
        }
    }

    /**
     * putOpt skips null values, so a null name or code is left out, while id is always written.
     * Nested objects appear only when set. Example: a configuration parsed from JSON without
     * "Name" holds "" and therefore writes "Name":"" back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(ID_JSON, id);
        json.putOpt(NAME_JSON, name);
        json.putOpt(CODE_JSON, code);
        if (airline != null) {
            json.putOpt(AIRLINE_JSON, airline.toJson());
        }
        if (model != null) {
            json.putOpt(MODEL_JSON, model.toJson());
        }
        if (tailNumber != null) {
            json.putOpt(TAIL_NUMBER_JSON, tailNumber.toJson());
        }
        return json;

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the same order writeToParcel writes: id, name, code, airline, model, tail
     * number. Each nested read uses its own class's loader to resolve that parcelable.
     */
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        code = in.readString();
        airline = in.readParcelable(Airline.class.getClassLoader());
        model = in.readParcelable(AirplaneModel.class.getClassLoader());
        tailNumber = in.readParcelable(AirplaneTailNumber.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(code);
        // writeParcelable records a null as a null marker, so the matching readParcelable returns
        // null for an absent nested object.
        dest.writeParcelable(airline,flags);
        dest.writeParcelable(model,flags);
        dest.writeParcelable(tailNumber,flags);
    }

    public static final Parcelable.Creator<AirplaneConfiguration> CREATOR = new Parcelable.Creator<AirplaneConfiguration>() {
        @Override
        public AirplaneConfiguration[] newArray(int size) {
            return new AirplaneConfiguration[size];
        }

        @Override
        public AirplaneConfiguration createFromParcel(Parcel in) {
            return new AirplaneConfiguration(in);
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Airline getAirline() {
        return airline;
    }

    public void setAirline(Airline airline) {
        this.airline = airline;
    }

    public AirplaneModel getModel() {
        return model;
    }

    public void setModel(AirplaneModel model) {
        this.model = model;
    }

    public AirplaneTailNumber getTailNumber() {
        return tailNumber;
    }

    public void setTailNumber(AirplaneTailNumber tailNumber) {
        this.tailNumber = tailNumber;
    }

    @Override
    public String toString() {
        return "AirplaneConfiguration{"
                + "id=" + id
                + ", code='" + code + '\''
                + ", name='" + name + '\''
                + ", airline=" + airline
                + ", model=" + model
                + ", tailNumber=" + tailNumber
                + '}';
    }
}
