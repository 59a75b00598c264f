/*
 * Describes a beacon device with its identifiers, a description and an airport location, filled by
 * Gson. A shared placeholder instance stands for the case where there is no location.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;

public class LocationDevice {
    /**
     * Placeholder built once when the class loads. Its beacon major and minor are -1, its airport
     * location id is 0, and it has no nested location.
     */
    public static LocationDevice NO_LOCATION = getNoLocation();

    @SerializedName("Id")
    private long id;
    @SerializedName("BeaconUuid")
    private String beaconUuid;
    @SerializedName("Description")
    private String description;
    @SerializedName("BeaconMajor")
    private int beaconMajor;
    @SerializedName("BeaconMinor")
    private int beaconMinor;
    /**
     * Has no SerializedName, so Gson matches it only by its field name. When it is unset it stays
     * 0, and the getter falls back to the nested location.
     */
    private int airportLocationId;
    @SerializedName("AirportLocation")
    private DeviceAirportLocation airportLocation;


    private static LocationDevice getNoLocation() {
        LocationDevice location = new LocationDevice();

        location.airportLocationId = 0;
        location.beaconMajor = -1;
        location.beaconMinor = -1;

        return location;
    }

    public LocationDevice() {

    }

    public LocationDevice(String beaconUuid, String description, int beaconMajor, int beaconMinor, int airportLocationId) {
        this.beaconUuid = beaconUuid;
        this.description = description;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.airportLocationId = airportLocationId;
    }


    public long getId() {
        return id;
    }

    public String getBeaconUuid() {
        return beaconUuid;
    }

    public String getDescription() {
        return description;
    }

    public int getBeaconMajor() {
        return beaconMajor;
    }

    public int getBeaconMinor() {
        return beaconMinor;
    }

    /**
     * Values below 1 count as unset. With airportLocationId 0 and a nested location of id 12, the
     * result is 12, while an id of 3 is returned as it is. For NO_LOCATION both are missing, so
     * the result is 0.
     */
    public int getAirportLocationId() {
        if (airportLocationId < 1 && airportLocation != null) {
            return airportLocation.getId();
        }
        return airportLocationId;
    }
    public DeviceAirportLocation getAirportLocation(){
        return airportLocation;
    }

    @Override
    public String toString() {
        // Calls getAirportLocationId, so the printed id is the derived one rather than the raw
        // field.
        return LocationDevice.class.getName() +
                " (description: " + getDescription() +
                ", beaconUuid: " + getBeaconUuid() +
                ", beaconMajor: " + getBeaconMajor() +
                ", beaconMinor: " + getBeaconMinor() +
                ", airportLocationId: " + getAirportLocationId() +
                ", airportLocation: " + getAirportLocation() +
                ")";
    }
}
