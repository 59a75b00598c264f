// Stand-in for the Estimote beacon SDK: there is no beacon radio service here, so connecting is
// immediately ready and monitoring never reports a beacon or a region change.
package com.estimote.sdk;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public BeaconManager(Context context) {
    }

    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public void disconnect() {
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setMonitoringListener(MonitoringListener listener) {
    }

    public void setRangingListener(RangingListener listener) {
    }

    public void startMonitoring(Region region) throws RemoteException {
    }

    public void stopMonitoring(Region region) throws RemoteException {
    }
}
