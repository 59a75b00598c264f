/*
 * Scans for Bluetooth LE advertisements, picks out iBeacon frames and hands each one as an IBeacon
 * to a callback. startScanningForBeacons records the request, registers with the default EventBus
 * and starts the adapter scan; onLeScan passes each result to deviceFound, which parses the scan
 * record and calls the callback. Two flags are shared: scanRequested tracks whether the caller
 * wants results, and scanning tracks whether a scan is running. An Enabled event restarts a wanted
 * scan, a Disabled one marks it stopped, and stopScanningForBeacons clears both flags, unregisters
 * and stops the scan.
 */
package com.cyririo.android.missions.model.beacon.ibeacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.beacon.BluetoothStateEvent;
import com.cyririo.android.util.BluetoothUtil;
import com.cyririo.android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

/**
 * Core class for scaning Beacons
 */
public class BeaconScanner {
    private static final String TAG = BeaconScanner.class.getName();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only in scanLeDevice once startLeScan is about to run; onLeScan drops results while it
     * is false.
     */
    private boolean scanning;
    private boolean scanRequested;
    private BeaconFoundCallback callback;

    public BeaconScanner(Context context) {
        bluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
    }

    /**
     * Called through the EventBus registration; on Enabled a still-wanted scan is restarted, and
     * on Disabled scanning is cleared so that the guard in scanLeDevice does not block that later
     * restart.
     */
    public void onEvent(BluetoothStateEvent e) {
        if (!scanRequested)
            return;
        switch (e.getState()) {
            case Enabled:
                if (scanRequested)
                    scanLeDevice();
                break;
            case Disabled:
                scanning = false;
                break;
            default:
                // no action for other states
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startScanningForBeacons(BeaconFoundCallback callback) {
        Log.d(TAG, "startScanningForBeacons - scanRequested? " + scanRequested);
        this.callback = callback;
        // A repeated call only swaps the callback, so the object is not registered on the EventBus
        // a second time.
        if (scanRequested)
            return;
        scanRequested = true;
        EventBus.getDefault().register(this);
        scanLeDevice();
    }

    public void stopScanningForBeacons() {
        Log.d(TAG, "stopScanningForBeacons");
        EventBus.getDefault().unregister(this);
        // Clearing scanning before stopLeScan makes onLeScan ignore any results that still arrive.
        scanning = false;
        scanRequested = false;
        if (null != bluetoothAdapter)
            bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void scanLeDevice() {
        Log.d(TAG, "scanLeDevice - scanning? " + scanning);
        if (scanning)
            return;
        // Returns without setting scanning, so scanRequested stays true and a later Enabled event
        // starts the scan.
        if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is disabled");
            return;
        }
        scanning = true;
        Log.d(TAG, "startLeScan...");
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scanning)
                return;
            try {
                deviceFound(device, scanRecord, rssi);
            } catch (Exception e) {
                CyririoErrorHelper.logException(e);
            }
        }
    };

    private void deviceFound(BluetoothDevice device, byte[] scanRecord, int rssi) {
        boolean patternFound = false;
        int startByte = 2;

        // Tries offsets 2 to 5 for the two marker bytes; with startByte 2 they sit at indices 4
        // and 5, so the UUID spans 6 to 21, major 22 and 23, minor 24 and 25, and txPower 26.
        while (startByte <= 5) {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                patternFound = true;
                break;
            }
            startByte++;
        }

        if (!patternFound)
            return;

        String uuid = convertBytesToHex(Arrays.copyOfRange(scanRecord, startByte + 4, startByte + 20));
        // Big-endian 16-bit values: bytes 0x01 and 0x2C give 1*256+44 = 300. A record too short
        // for these indices throws, and onLeScan catches and logs it.
        int major = ((int) scanRecord[startByte + 20] & 0xff) * 0x100 + ((int) scanRecord[startByte + 21] & 0xff);
        int minor = ((int) scanRecord[startByte + 22] & 0xff) * 0x100 + ((int) scanRecord[startByte + 23] & 0xff);
        // Kept as a signed byte, so 0xC5 reads as -59.
        byte txPower = scanRecord[startByte + 24];
        double distance = calculateDistnace(txPower, rssi);
        Log.d(TAG, "iBeacon UUID: " + uuid + ", major: " + major + ", minor " + minor + ", rssi" + rssi + ", txpower " + txPower + ", distance " + distance);
        IBeacon iBeacon = new IBeacon(uuid, major, minor, rssi, txPower, distance);
        callback.onBeaconFound(iBeacon);
    }

    @Override
    public void finalize() {
        stopScanningForBeacons();
    }

    final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} becomes "0AFF".
     */
    private static String convertBytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Method for calculating distance of the beacon.
     */
    protected static double calculateDistnace(final int txPower, final int rssi) {
        // An rssi of 0 yields -1.0. Otherwise a ratio below 1 uses the tenth power, e.g. rssi -50
        // over txPower -59 gives about 0.847 and a result of about 0.19; equal values give ratio 1
        // and 0.89976 + 0.111 = 1.01076.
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
