/*
 * Bridges the iBeacon scanner to a single BeaconListener. It creates an IBeaconDeviceManager with
 * itself as the callback, delegates start and stop to it, and forwards each discovered beacon list
 * to the registered listener.
 */
package com.cyririo.android.missions.service.beacon;

import android.content.Context;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.model.beacon.ibeacon.IBeaconDeviceManager;

import java.util.List;

public class  BeaconDeviceManager implements BeaconDeviceListener {

    private final static String TAG = BeaconDeviceManager.class.getName();

    Context context;
    private BeaconListener beaconListener;
    IBeaconDeviceManager iBeaconDeviceManager;

    public BeaconDeviceManager(Context context) {
        this.context = context;
        iBeaconDeviceManager = new IBeaconDeviceManager(context, this);
    }

    public void startFindingBeacons() {
        iBeaconDeviceManager.startListening();
    }

    public void stopFindingBeacons() {
        iBeaconDeviceManager.stopListening();
    }

    /**
     * Replaces any earlier listener; only one is held.
     */
    public void setBeaconDeviceListener(BeaconListener beaconListener) {
        this.beaconListener = beaconListener;
    }

    /**
     * Lists that arrive while no listener is registered are dropped, not queued.
     */
    @Override
    public void notifyBeaconDeviceManager(List<AbstractBeacon> beacons) {
        if (beaconListener != null) {
            beaconListener.onBeaconsDiscovered(beacons);
        }
    }


}
