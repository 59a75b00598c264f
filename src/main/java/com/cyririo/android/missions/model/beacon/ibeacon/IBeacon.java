/*
 * Immutable value for one parsed iBeacon reading: its identity as uuid, major and minor, plus
 * rssi, txpower and a distance the caller computes, all exposed through the AbstractBeacon
 * getters. BeaconScanner builds one for each matching advertisement.
 */
package com.cyririo.android.missions.model.beacon.ibeacon;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;

public class IBeacon extends AbstractBeacon {

    final private String uuid;
    final private int major;
    final private int minor;
    final private int rssi;
    final private int txpower;
    final private double distance;

    /**
     * Stores values as given; from BeaconScanner, txpower arrives as a signed byte widened to int.
     */
    public IBeacon(String uuid, int major, int minor, int rssi, int txpower, double distance) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.txpower = txpower;
        this.distance = distance;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public int getMajor() {
        return major;
    }

    @Override
    public int getMinor() {
        return minor;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public int getTxpower() {
        return txpower;
    }

    @Override
    public int getRssi() {
        return rssi;
    }
}
