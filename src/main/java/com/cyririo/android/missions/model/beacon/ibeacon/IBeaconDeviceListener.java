package com.cyririo.android.missions.model.beacon.ibeacon;

/**
 * Starts and stops listening for iBeacon devices.
 */
public interface IBeaconDeviceListener {
    /**
     * In IBeaconDeviceManager, a repeated start replaces the callback without restarting the scan.
     */
    void startListening();
    void stopListening();
}
