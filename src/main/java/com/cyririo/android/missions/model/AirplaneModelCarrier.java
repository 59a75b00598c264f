/*
 * Adds a list of airline ids, under the Gson key "AirlineIds", to an AirplaneModel. The
 * constructor and setter keep the given list itself. The implicit no-argument superclass
 * constructor leaves the body type to be derived from bodyTypeValue.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AirplaneModelCarrier extends AirplaneModel {

    @SerializedName("AirlineIds")
    private ArrayList<Integer> airlinesIds;

    public AirplaneModelCarrier(ArrayList<Integer> airlinesIds) {
        this.airlinesIds = airlinesIds;
    }

    public ArrayList<Integer> getAirlinesIds() {
        return airlinesIds;
    }

    public void setAirlinesIds(ArrayList<Integer> airlinesIds) {
        this.airlinesIds = airlinesIds;
    }

    @Override
    public String toString() {
        return super.toString() + " AirplaneModelCarrier{" +
                "airlinesIds=" + airlinesIds +
                '}';
    }
}
