/*
 * Holds an airplane tail number and converts it from org.json or Gson trees, to and from Parcels,
 * and to JSON. Its fields are the ids, code, registration code, airplane name and diagram URL. The
 * org.json constructor turns the literal text "null" into Java null for both the registration code
 * and the diagram URL. The Gson constructor also accepts camelCase keys and reads a JSON null as
 * Java null. toJson, writeToParcel and readFromParcel cover the same six fields, and none of them
 * carries the model.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AirplaneTailNumber implements Parcelable {

    public static final String EXTRA_TAIL_NUMBER_ID = "extraTailNumberId";
    public static final String EXTRA_CODE = "com.cyririo.android.missions.model.airplane-tail-number.code";
    /**
     * Prefixed with the simple class name, while the next key uses the full class name. Both are
     * joined without a separator, giving for example "AirplaneTailNumberextraAirplaneId".
     */
    public static final String EXTRA_AIRPLANE_ID = AirplaneTailNumber.class.getSimpleName() + "extraAirplaneId";
    public static final String EXTRA_DIAGRAM_URL = AirplaneTailNumber.class.getName() + "extraDiagramUrl";

	/**
	 * Filled only by Gson from "Model" or through setModel. No constructor, parcel method or
	 * toJson touches it.
	 */
	@SerializedName("Model")
	private AirplaneModel model;

	@SerializedName("Id")
    private int id;

    @SerializedName("Code")
	private String code;

    @SerializedName("AirplaneId")
    private int airplaneId;

    @SerializedName("AirplaneName")
    private String airplaneName;

    @SerializedName("RegistrationCode")
    private String registrationCode;

    @SerializedName("DiagramUrl")
    private String diagramUrl;

    public AirplaneTailNumber() {
    }

    public AirplaneTailNumber(String diagramUrl, int id, String code, int airplaneId, String registrationCode, String airplaneName) {
        this.diagramUrl = diagramUrl;
        this.id = id;
        this.code = code;
        this.airplaneId = airplaneId;
        this.registrationCode = registrationCode;
        this.airplaneName = airplaneName;

    }

    public AirplaneTailNumber(Parcel in) {
        readFromParcel(in);
    }

    public AirplaneTailNumber(JSONObject json) {
        this.id = json.optInt("Id");
        this.code = json.optString("Code");
        this.airplaneId = json.optInt("AirplaneId");
        this.registrationCode = json.optString("RegistrationCode");
        this.airplaneName = json.optString("AirplaneName");
        // optString returns the text "null" for a JSON null, so these two fields are turned back
        // into Java null. The code and airplane name keep such text, and a missing key gives an
        // empty string.
        if (registrationCode.equalsIgnoreCase("null")) registrationCode = null;
        this.diagramUrl = json.optString("DiagramUrl");
        if ("null".equalsIgnoreCase(this.diagramUrl)) this.diagramUrl = null;
    }

    public AirplaneTailNumber(JsonObject json) {
        // Id, Code and AirplaneId are tried capitalised first and then in camel case. If neither
        // form exists, get returns null and the call throws NullPointerException. The three
        // optional strings stay null when both forms are missing or are JSON null.
        this.id = json.get(json.get("Id") == null ? "id" : "Id").getAsInt();
        this.code = json.get(json.get("Code") == null ? "code" : "Code").getAsString();
        this.airplaneId = json.get(json.get("AirplaneId") == null ? "airplaneId" : "AirplaneId").getAsInt();
        if (json.get("AirplaneName") != null && !json.get("AirplaneName").isJsonNull()) {
            this.airplaneName = json.get("AirplaneName").getAsString();
        } else if (json.get("airplaneName") != null && !json.get("airplaneName").isJsonNull()) {
            this.airplaneName = json.get("airplaneName").getAsString();
        }
        if (json.get("RegistrationCode") != null && !json.get("RegistrationCode").isJsonNull()) {
            this.registrationCode = json.get("RegistrationCode").getAsString();
        }else if (json.get("registrationCode") != null && !json.get("registrationCode").isJsonNull()) {
            this.registrationCode = json.get("registrationCode").getAsString();
        }else {
            this.registrationCode = null;
        }
        if (json.get("DiagramUrl") != null && !json.get("DiagramUrl").isJsonNull()) {
            this.diagramUrl = json.get("DiagramUrl").getAsString();
        }else if (json.get("diagramUrl") != null && !json.get("diagramUrl").isJsonNull()) {
            this.diagramUrl =  json.get("diagramUrl").getAsString();
        }
        // Turns a diagram URL sent as the text "null" into Java null, as the org.json constructor
        // does.
        if (this.diagramUrl == null || "null".equalsIgnoreCase(this.diagramUrl)) this.diagramUrl = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * putOpt skips null values, so an unset code, registration code, diagram URL or airplane name
     * is left out. The three ints are always written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("Id", this.id);
        json.putOpt("Code", this.code);
        json.putOpt("AirplaneId", this.airplaneId);
        json.putOpt("RegistrationCode", this.registrationCode);
        json.putOpt("DiagramUrl", this.diagramUrl);
        json.putOpt("AirplaneName", this.airplaneName);
        return json;
    }

    /**
     * Carries only the id, unlike toJson.
     */
    public JSONObject getCreationJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", this.id);
        return json;
    }

    public static final Parcelable.Creator<AirplaneTailNumber> CREATOR = new Parcelable.Creator<AirplaneTailNumber>() {

        @Override
        public AirplaneTailNumber[] newArray(int size) {
            return new AirplaneTailNumber[size];
        }

        @Override
        public AirplaneTailNumber createFromParcel(Parcel in) {
            return new AirplaneTailNumber(in);
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. AirplaneTailNumberWithModel appends its
     * model after these six values, so adding a field here shifts what that subclass reads.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.code = in.readString();
        this.airplaneId = in.readInt();
        this.registrationCode = in.readString();
        this.diagramUrl = in.readString();
        this.airplaneName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.code);
        dest.writeInt(this.airplaneId);
        dest.writeString(this.registrationCode);
        dest.writeString(this.diagramUrl);
        dest.writeString(this.airplaneName);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAirplaneId() {
        return airplaneId;
    }

    public void setAirplaneId(int airplaneId) {
        this.airplaneId = airplaneId;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    public String getDiagramUrl() {
        return diagramUrl;
    }

    public void setDiagramUrl(String diagramUrl) {
        this.diagramUrl = diagramUrl;
    }

    public String getAirplaneName() {
        return airplaneName;
    }

    public void setAirplaneName(String airplaneName) {
        this.airplaneName = airplaneName;
    }

    public AirplaneModel getModel() {
        return model;
    }

    public void setModel(AirplaneModel model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return "AirplaneTailNumber{" +
                "diagramUrl='" + diagramUrl + '\'' +
                ", id=" + id +
                ", code='" + code + '\'' +
                ", airplaneId=" + airplaneId +
                ", registrationCode='" + registrationCode + '\'' +
                ", airplaneName='" + airplaneName + '\'' +
                '}';
    }
}
