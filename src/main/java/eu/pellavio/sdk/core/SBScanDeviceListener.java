package eu.pellavio.sdk.core;

import android.bluetooth.BluetoothDevice;

/**
 * Receives every Bluetooth LE device seen by a {@link SBLocationManager} scan.
 */
public interface SBScanDeviceListener {

	void onDeviceScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
