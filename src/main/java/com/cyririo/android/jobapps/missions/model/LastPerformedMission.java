/*
 * Holds the airline and airplane model of a last performed mission, mapped by Gson from the JSON
 * keys "Airline" and "AirplaneModel".
 */
package com.cyririo.android.jobapps.missions.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.resources.model.Airline;

public class LastPerformedMission {

    @SerializedName("Airline")
    private Airline airline;

    @SerializedName("AirplaneModel")
    private AirplaneModel airplaneModel;

    /**
     * No-argument constructor for deserialization; both fields stay null until they are set.
     */
    public LastPerformedMission() {

    }

    public LastPerformedMission(Airline airline, AirplaneModel airplaneModel) {
        this.airline = airline;
        this.airplaneModel = airplaneModel;
    }

    public Airline getAirline() {
        return airline;
    }

    public void setAirline(Airline airline) {
        this.airline = airline;
    }

    public AirplaneModel getAirplaneModel() {
        return airplaneModel;
    }

    public void setAirplaneModel(AirplaneModel airplaneModel) {
        this.airplaneModel = airplaneModel;
    }

    /**
     * Uses each field's own toString, so a null field prints as "null".
     */
    @Override
    public String toString() {
        return new StringBuilder().append("LastPerformedMission{")
                .append("airline=").append(airline)
                .append(", airplaneModel=").append(airplaneModel).append("}").toString();
    }
}
