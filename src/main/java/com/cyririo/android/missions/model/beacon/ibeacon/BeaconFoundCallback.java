package com.cyririo.android.missions.model.beacon.ibeacon;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;

/**
 * Callback which is invoked when iBeacon is found
 */
interface BeaconFoundCallback {
    /**
     * Invoked once for every scanned advertisement that parses as an iBeacon.
     */
    void onBeaconFound(AbstractBeacon beacon);
}
