/*
 * Wraps an SBBeacon from the pellavio SDK as an AbstractBeacon by reading its uuid, major, minor,
 * rssi and tx power once at construction into final fields. Distance uses the same piecewise
 * formula as BeaconScanner.
 */
package com.cyririo.android.missions.model.beacon.pellavio;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;

import eu.pellavio.sdk.core.SBBeacon;

/**
 * For declaration please see parent class
 */
public class PellaVioAdapter extends AbstractBeacon {
    final private String uuid;
    final private int major;
    final private int minor;
    final private int rssi;
    final private int txpower;
    final private double distance;

    public PellaVioAdapter(SBBeacon sbBeacon) {
        uuid = sbBeacon.getProximityUuid();
        major = sbBeacon.getMajor();
        minor = sbBeacon.getMinor();
        rssi = sbBeacon.getRssi();
        txpower = sbBeacon.getTxPower();
        distance = calculateDistnace(txpower, rssi);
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
    public int getRssi() {
        return rssi;
    }

    @Override
    public int getTxpower() {
        return txpower;
    }

    @Override
    public double getDistance() {
        // Recomputes from txpower and rssi on each call; both are final, so the result equals the
        // value computed in the constructor.
        return calculateDistnace(txpower, rssi);
    }


    /**
     * Method for calculating distance of the beacon.
     */
    protected static double calculateDistnace(final int txPower, final int rssi) {
        // An rssi of 0 yields -1.0; txPower -59 with rssi -70 gives ratio about 1.186, which is
        // not below 1, so 0.89976*1.186^7.7095+0.111 is about 3.47.
        if (rssi == 0)
            return -1.0;
        final double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            return ((0.89976) * Math.pow(ratio, 7.7095) + 0.111);
        }
    }
}
