package com.cyririo.android.missions.service.beacon;

import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;

// Abstracted interface to allow different beacon sources working on an AbstractBeaconRegion
public interface BeaconSource {
    /**
     * Region-based beacon source interface: requests and finishes beacon delivery for a region,
     * and reports through the listener.
     */
    void requestBeacons(AbstractBeaconRegion beaconRegion);

    void finishBeaconRequest(AbstractBeaconRegion beaconRegion);

    void setBeaconListener(BeaconListener beaconListener);

    boolean isActive();
}
