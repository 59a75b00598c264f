/*
 * Holds an airport location (id, name, QR code, terminal and beacon UUID). It can be built from a
 * Parcel, an id alone, explicit values, another instance or an org.json object. Gson can also fill
 * it through the annotated names. Parcels carry all five fields in a fixed order. toJson sends
 * four of them, and getCreationJson sends only the id.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AirportLocation implements Parcelable {

    public static final String EXTRA_LOCATION = "extraAirportLocation";
    public static final String EXTRA_ID = "extraAirportLocationId";
    public static final String EXTRA_SCANNED_ID = "extraAirportLocationScanned";

    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("QrCode")
    private String qrCode;
    @SerializedName("Terminal")
    private String terminal;
    @SerializedName("BeaconUuid")
    private String uuid;

    public AirportLocation(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Sets only the id, and the four strings stay null.
     */
    public AirportLocation(int qrId) {
        this.id = qrId;
    }

    public AirportLocation(int id, String name, String QrCode, String terminal, String uuid) {
        this.id = id;
        this.name = name;
        this.qrCode = QrCode;
        this.terminal = terminal;
        this.uuid = uuid;
    }

    /**
     * Copies all five fields. The strings are shared references, which is harmless because String
     * is immutable.
     */
    public AirportLocation(AirportLocation airportLocation) {
        this.id = airportLocation.id;
        this.name = airportLocation.name;
        this.qrCode = airportLocation.qrCode;
        this.terminal = airportLocation.terminal;
        this.uuid = airportLocation.uuid;
    }

    /**
     * optString gives an empty string for a missing key and the text "null" for a JSON null.
     * Neither is turned into Java null here.
     */
    public AirportLocation(JSONObject json) {
        this.id = json.optInt("Id");
        this.name = json.optString("Name");
        this.qrCode = json.optString("QrCode");
        this.terminal = json.optString("Terminal");
        this.uuid = json.optString("BeaconUuid");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AirportLocation> CREATOR = new Parcelable.Creator<AirportLocation>() {

        @Override
        public AirportLocation[] newArray(int size) {
            return new AirportLocation[size];
        }

        @Override
        public AirportLocation createFromParcel(Parcel in) {
            return new AirportLocation(in);
        }
    };

    /**
     * Must match the field order of writeToParcel exactly, or the values land in the wrong fields.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.qrCode = in.readString();
        this.terminal = in.readString();
        this.uuid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.qrCode);
        dest.writeString(this.terminal);
        dest.writeString(this.uuid);
    }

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

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    /**
     * BeaconUuid is not written, so an object rebuilt from this JSON by the JSONObject constructor
     * gets an empty uuid. put with a null value removes the key, so a null name, QR code or
     * terminal is left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", this.id);
        json.put("Name", this.name);
        json.put("QrCode", this.qrCode);
        json.put("Terminal", this.terminal);
        return json;
    }

    public JSONObject getCreationJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Id", this.id);
        return json;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "AirportLocation{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", qrCode='" + qrCode + '\'' +
                ", terminal='" + terminal + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
