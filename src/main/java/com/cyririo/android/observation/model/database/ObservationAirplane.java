/*
 * Describes one airplane as both an ORMLite table row and a Gson target. Each field carries a
 * database column and a capitalized JSON key, so the same object can be parsed from JSON and saved
 * without copying. getTailDisplayString joins the model code and the code for display.
 */
package com.cyririo.android.observation.model.database;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ObservationAirplane {

    @DatabaseField
    @SerializedName("AirlineId")
    int airlineId;

    @DatabaseField
    @SerializedName("AirplaneId")
    int airplaneId;

    @DatabaseField
    @SerializedName("Code")
    String code;

    /**
     * This field is the table key and is read from the JSON key Id; airplaneId is a separate
     * ordinary column, not the key.
     */
    @DatabaseField(id = true)
    @SerializedName("Id")
    int id;

    @DatabaseField
    @SerializedName("ModelCode")
    String modelCode;

    @DatabaseField
    @SerializedName("ModelId")
    int modelId;

    @DatabaseField
    @SerializedName("RegistrationCode")
    String registrationCode;

    /**
     * Empty constructor lets ORMLite create instances when reading rows.
     */
    public ObservationAirplane() {
    }

    public int getAirlineId() {
        return airlineId;
    }

    public void setAirlineId(int airlineId) {
        this.airlineId = airlineId;
    }

    public int getAirplaneId() {
        return airplaneId;
    }

    public void setAirplaneId(int airplaneId) {
        this.airplaneId = airplaneId;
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

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    /**
     * Joins with a hyphen, so modelCode "A320" and code "XYZ" give "A320-XYZ"; a null part is
     * written as the text null, as in "null-XYZ".
     */
    public String getTailDisplayString() {
        return getModelCode() + "-" + getCode();
    }

    @Override
    public String toString() {
        return "ObservationAirplane{" +
                "airlineId=" + airlineId +
                ", airplaneId=" + airplaneId +
                ", code=" + code +
                ", id=" + id +
                ", modelCode='" + modelCode + '\'' +
                ", modelId=" + modelId +
                ", registrationCode='" + registrationCode + '\'' +
                '}';
    }
}
