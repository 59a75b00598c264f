/*
 * A no-op BeaconSource: requests, finishes and listener registration do nothing and isActive
 * always returns false, so callers can hold it instead of null.
 */
package com.cyririo.android.missions.service.beacon;

import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;

/**
 * Empty implementation to avoid null checks.
 */
public class EmptyBeaconSource implements BeaconSource {
    @Override
    public void requestBeacons(AbstractBeaconRegion beaconRegion) {

    }

    @Override
    public void finishBeaconRequest(AbstractBeaconRegion beaconRegion) {

    }

    @Override
    public void setBeaconListener(BeaconListener beaconListener) {

    }

    @Override
    public boolean isActive() {
        return false;
    }
}
