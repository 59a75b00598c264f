/*
 * Adapts an Estimote SDK Beacon to AbstractBeacon by forwarding its identifiers and signal
 * readings. It derives a distance estimate from the ratio of RSSI to measured power.
 */
package com.cyririo.android.missions.model.beacon.estimote;

import com.estimote.sdk.Beacon;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;

/**
 * An Estimote-specific {@code AbstractBeacon} implementation.
 *
 */
public class EstimoteBeaconAdapter extends AbstractBeacon {

    private final Beacon beacon;

    public EstimoteBeaconAdapter(final Beacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public String getUuid() {
        return beacon.getProximityUUID();
    }

    @Override
    public int getMajor() {
        return beacon.getMajor();
    }

    @Override
    public int getMinor() {
        return beacon.getMinor();
    }

    @Override
    public int getRssi() {
        return beacon.getRssi();
    }

    @Override
    public int getTxpower() {
        // The SDK's measured power is exposed as the tx power value.
        return beacon.getMeasuredPower();
    }

    // TODO: This should be cached rather than calculated
    // on each access
    @Override
    public double getDistance() {
        return calculateDistnace(beacon.getMeasuredPower(), beacon.getRssi());
    }

    /**
     * Worked example with measuredPower -59: rssi -59 gives a ratio of 1.0, which uses the second
     * formula, 0.89976 + 0.111 ≈ 1.011; rssi -30 gives a ratio of about 0.508, and 0.508^10 ≈
     * 0.0011.
     */
    protected static double calculateDistnace(int measuredPower, int rssi) {
        if (rssi == 0) {
            // Because isNearerDistance compares raw distances, this -1 ranks the beacon as nearer
            // than any beacon with a measured distance.
            return -1.0; // if we cannot determine distance, return -1.
        }
        double ratio = rssi*1.0/measuredPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            return accuracy;
        }
    }
}
