package com.cyririo.android.missions.service.beacon;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;

import java.util.List;

// Event listener for when we get a callback from the BeaconDeviceManager.
public interface BeaconListener {
    /**
     * Receives each batch of discovered beacons; errors arrive separately below.
     */
    public void onBeaconsDiscovered(List<AbstractBeacon> beacons);

    void onBeaconError(BeaconException error);
}
