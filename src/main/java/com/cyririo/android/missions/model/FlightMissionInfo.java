/*
 * Carries a default and a last-used mission type and variant. Gson fills them from the JSON keys
 * in the SerializedName annotations, or the four-argument constructor sets them.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class FlightMissionInfo {

    /**
     * MissionType here resolves to this package's type, not the resources model MissionType that
     * FlightAtAirport and FutureFlight use, so values cannot be passed between them unconverted.
     */
    @SerializedName("DefaultMissionType")
    private MissionType defaultMissionType;
    @SerializedName("DefaultMissionVariant")
    private MissionVariant defaultMissionVariant;
    @SerializedName("LastMissionType")
    private MissionType lastMissionType;
    @SerializedName("LastMissionVariant")
    private MissionVariant lastMissionVariant;

    /**
     * Gson can build instances through this constructor. Any key absent from the JSON leaves its
     * field null.
     */
    public FlightMissionInfo() {
    }

    /**
     * Parameters come as the default type and variant first, then the last type and variant.
     */
    public FlightMissionInfo(MissionType defaultMissionType, MissionVariant defaultMissionVariant, MissionType lastMissionType, MissionVariant lastMissionVariant) {
        this.defaultMissionType = defaultMissionType;
        this.defaultMissionVariant = defaultMissionVariant;
        this.lastMissionType = lastMissionType;
        this.lastMissionVariant = lastMissionVariant;
    }

    public MissionType getDefaultMissionType() {
        return defaultMissionType;
    }

    public void setDefaultMissionType(MissionType defaultMissionType) {
        this.defaultMissionType = defaultMissionType;
    }

    public MissionVariant getDefaultMissionVariant() {
        return defaultMissionVariant;
    }

    public void setDefaultMissionVariant(MissionVariant defaultMissionVariant) {
        this.defaultMissionVariant = defaultMissionVariant;
    }

    public MissionType getLastMissionType() {
        return lastMissionType;
    }

    public void setLastMissionType(MissionType lastMissionType) {
        this.lastMissionType = lastMissionType;
    }

    public MissionVariant getLastMissionVariant() {
        return lastMissionVariant;
    }

    public void setLastMissionVariant(MissionVariant lastMissionVariant) {
        this.lastMissionVariant = lastMissionVariant;
    }

    @Override
    public String toString() {
        return "FlightMissionInfo{" +
                "defaultMissionType=" + defaultMissionType +
                ", defaultMissionVariant=" + defaultMissionVariant +
                ", lastMissionType=" + lastMissionType +
                ", lastMissionVariant=" + lastMissionVariant +
                '}';
    }
}
