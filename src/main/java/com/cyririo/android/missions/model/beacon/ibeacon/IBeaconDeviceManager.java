/*
 * Bridges BeaconScanner to BeaconDeviceManager: startListening starts the scanner with a callback
 * that wraps each found beacon in a one-element list and passes it to notifyBeaconDeviceManager,
 * and stopListening stops the scanner. The scanner is created once in the constructor, so every
 * start and stop reaches the same instance.
 */
package com.cyririo.android.missions.model.beacon.ibeacon;

import android.content.Context;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.service.beacon.BeaconDeviceManager;
import com.cyririo.android.util.Log;

import java.util.ArrayList;

/**
 * iBeacon Device Manager.
 * Handles actions when iBeacon specific events happen.
 */
public class IBeaconDeviceManager implements IBeaconDeviceListener {
    private static final String TAG = IBeaconDeviceManager.class.getName();
    BeaconDeviceManager beaconDeviceManager;
    Context context;
    BeaconScanner scanner;

    public IBeaconDeviceManager(Context context, BeaconDeviceManager beaconDeviceManager) {
        this.context = context;
        scanner = new BeaconScanner(context);
        this.beaconDeviceManager = beaconDeviceManager;
    }

    @Override
    public void startListening() {
        Log.d(TAG, "startListening");
        scanner.startScanningForBeacons(new BeaconFoundCallback() {
            @Override
            public void onBeaconFound(AbstractBeacon beacon) {
                // A new list is built per beacon, so the manager is notified once for every
                // advertisement that parses as an iBeacon.
                ArrayList<AbstractBeacon> list = new ArrayList<>(1);
                list.add(beacon);
                beaconDeviceManager.notifyBeaconDeviceManager(list);
            }
        });
    }

    @Override
    public void stopListening() {
        scanner.stopScanningForBeacons();
    }
}
