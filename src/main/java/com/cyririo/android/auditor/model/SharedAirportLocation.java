/*
 * Pairs a device airport location with a home-base flag and the ids of projects that share it.
 */
package com.cyririo.android.auditor.model;

import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.DeviceAirportLocation;

import java.util.List;

public class SharedAirportLocation {
    private DeviceAirportLocation airportLocation;
    private boolean isHomeBase;
    private List<Integer> sharedByProjectIds;

    public SharedAirportLocation() {
    }

    /**
     * Copies only id, name, QR code and terminal from the source into a new DeviceAirportLocation,
     * so later changes to the source object do not reach it; isHomeBase stays false and
     * sharedByProjectIds stays null.
     */
    public SharedAirportLocation(AirportLocation source) {
        airportLocation = new DeviceAirportLocation();
        airportLocation.setId(source.getId());
        airportLocation.setName(source.getName());
        airportLocation.setQrCode(source.getQrCode());
        airportLocation.setTerminal(source.getTerminal());
    }

    /**
     * Keeps the given location object itself rather than a copy; sharedByProjectIds stays null
     * until set.
     */
    public SharedAirportLocation(DeviceAirportLocation airportLocation, boolean isHomeBase) {
        this.airportLocation = airportLocation;
        this.isHomeBase = isHomeBase;
    }

    public DeviceAirportLocation getAirportLocation() {
        return airportLocation;
    }

    public void setAirportLocation(DeviceAirportLocation airportLocation) {
        this.airportLocation = airportLocation;
    }

    public boolean isHomeBase() {
        return isHomeBase;
    }

    public void setHomeBase(boolean homeBase) {
        isHomeBase = homeBase;
    }

    public List<Integer> getSharedByProjectIds() {
        return sharedByProjectIds;
    }

    public void setSharedByProjectIds(List<Integer> sharedByProjectIds) {
        this.sharedByProjectIds = sharedByProjectIds;
    }

    @Override
    public String toString() {
        return "SharedAirportLocation{" +
                "airportLocation=" + airportLocation +
                ", isHomeBase=" + isHomeBase +
                ", sharedByProjectIds=" + sharedByProjectIds +
                '}';
    }
}
