package com.cyririo.android.missions.service.beacon;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;

import java.util.List;

/**
 * Interface to get a callback with discovered beacons from a beacon device manager.
 */

public interface BeaconDeviceListener {

    /**
     * Called by a concrete scanner with each batch of beacons it found.
     */
    void notifyBeaconDeviceManager(List<AbstractBeacon> abstractBeacon);

}
